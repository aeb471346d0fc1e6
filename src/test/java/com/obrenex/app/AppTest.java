/*
 * Base class for the Robolectric UI tests. Before each test it resets the static state in Store,
 * Repo and Session, empties the live source list and starts a MockWebServer. The server's
 * dispatcher answers from routes and counts requests per path. Helpers then register bodies, store
 * sources, build M3U text, pump the main looper, open MainActivity on a tab, and find rows, cards
 * and dialogs by view ID.
 */
package com.obrenex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Ortak test düzeni: temiz Store, 127.0.0.1 üzerinde yerel sunucu, ekran yardımcıları. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h4000dp")
public abstract class AppTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own server, which
     * tearDownApp shuts down.
     */
    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, MockResponse> routes = new HashMap<>();
    /**
     * Written on the server's thread and read on the test thread, so every access locks the map.
     */
    protected final Map<String, Integer> hits = new HashMap<>();
    protected Context app;

    @Before public void setUpApp() throws Exception {
        // Store, Repo ve Session statik durum tutar; her test temiz başlar.
        Field s = Store.class.getDeclaredField("inst"); s.setAccessible(true); s.set(null, null);
        Field c = Repo.class.getDeclaredField("cache"); c.setAccessible(true); ((Map<?, ?>) c.get(null)).clear();
        Session.playlist = null; Session.listItems = null; Session.index = 0;
        app = RuntimeEnvironment.getApplication();
        // Every test starts with an empty live source list.
        store().saveSources(Types.LIVE, new ArrayList<>());
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                synchronized (hits) { hits.merge(r.getPath(), 1, Integer::sum); }
                MockResponse m = routes.get(r.getPath());
                // Any path without a route answers 404, which the error-state tests rely on.
                return m != null ? m : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After public void tearDownApp() throws Exception { server.shutdown(); }

    protected int hits(String path) { synchronized (hits) { return hits.getOrDefault(path, 0); } }

    protected Store store() { return Store.get(app); }

    /**
     * Returns the absolute URL so it can be stored as a source as is. Serving the same path again
     * replaces its body.
     */
    protected String serve(String path, String body) {
        routes.put(path, new MockResponse().setBody(body));
        return server.url(path).toString();
    }

    protected void sources(String type, String... urls) {
        List<Source> l = new ArrayList<>();
        // IDs run "s0", "s1" and names "Kaynak 1", "Kaynak 2", and so on. The list replaces that
        // type's stored sources.
        for (int i = 0; i < urls.length; i++) l.add(new Source("s" + i, "Kaynak " + (i + 1), urls[i], type));
        store().saveSources(type, l);
    }

    /**
     * For m3u("A", 2, "a") the body is the header, then entries titled a0 and a1 with relative
     * URLs a0.m3u8 and a1.m3u8, all in group A with logo.png.
     */
    protected static String m3u(String group, int n, String prefix) {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < n; i++)
            b.append("#EXTINF:-1 tvg-logo=\"logo.png\" group-title=\"").append(group).append("\",")
                    .append(prefix).append(i).append('\n').append(prefix).append(i).append(".m3u8\n");
        return b.toString();
    }

    /**
     * Advances the main looper by 50 ms, running posted work such as Repo's callbacks.
     */
    protected static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }

    /**
     * Polls up to 500 times with 20 ms sleeps, then asserts the condition, so a timeout fails the
     * test instead of hanging.
     */
    protected static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        idle();
        assertTrue(ok.getAsBoolean());
    }

    protected Item item(String title, String path, String type, String group) {
        Item it = new Item();
        it.title = title; it.url = server.url(path).toString(); it.type = type; it.group = group;
        return it;
    }

    protected MainActivity main(int tab) throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(a, tab);
        return a;
    }

    /** Sekme seçer ve yükleme bitene dek bekler. */
    protected static void tab(MainActivity a, int id) throws InterruptedException {
        ((BottomNavigationView) a.findViewById(R.id.nav)).setSelectedItemId(id);
        idle();
        // The settings tab shows no loading, so the wait is skipped there.
        if (id != R.id.nav_settings) until(() -> !shown(a, R.id.progress));
    }

    protected static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    protected static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /** Gezinti ekranındaki başlıklı satırlar, sırayla. */
    protected static List<String> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.rowTitle);
            // A row without a title view is the hero row and is reported as "hero".
            out.add(t != null ? t.getText().toString() : "hero");
        }
        return out;
    }

    protected static View row(Activity a, String title) {
        RecyclerView rv = a.findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.rowTitle);
            if (t != null && t.getText().toString().equals(title)) return rv.getChildAt(i);
        }
        // The failure message lists the rows that are present.
        throw new AssertionError("satır yok: " + title + " " + rows(a));
    }

    /** Son açılan diyalog (appcompat AlertDialog). */
    protected static androidx.appcompat.app.AlertDialog dialog() {
        idle();
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search returning the first view of class c, v itself included, or null when none
     * is found.
     */
    protected static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T t = find(((android.view.ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    protected static RecyclerView cards(View row) { return row.findViewById(R.id.rowList); }
}
