/*
 * Robolectric tests of what taps and long presses do. They cover folder items opening ListActivity
 * with search and playback, parental PIN gating of adult items, the long-press menu for
 * favourites, link copying and history, and the favourites tab with its rows and search. Each test
 * serves M3U text from AppTest's local server and drives real activities.
 */
package com.obrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionsTest extends AppTest {
    /**
     * Starts ListActivity with the URL as an extra and waits until progress is hidden, so the
     * returned screen has either loaded or failed.
     */
    private ListActivity list(String url) throws InterruptedException {
        Intent i = new Intent(app, ListActivity.class).putExtra("url", url).putExtra("title", "Klasör").putExtra("type", Types.MOVIE);
        ListActivity l = Robolectric.buildActivity(ListActivity.class, i).setup().get();
        until(() -> !shown(l, R.id.progress));
        return l;
    }

    @Test public void folderOpensListScreenWithSearchAndPlay() throws Exception {
        // The folder holds two episodes and one nested .m3u entry. Later asserts expect 3 shown
        // items but a playlist of only the 2 episodes.
        serve("/dizi.m3u?dizi=1", "#EXTINF:-1,Bölüm 1\nb1.mp4\n#EXTINF:-1,Alt klasör\nalt.m3u?kaynak=2\n#EXTINF:-1,BÖLÜM 2\nb2.mp4\n");
        // "Dizi" points at the folder list and "Tek" at a direct file. Neither entry has a
        // group-title, and the test finds them in the row titled "Diğer".
        sources(Types.SERIES, serve("/s.m3u", "#EXTINF:-1,Dizi\ndizi.m3u?dizi=1\n#EXTINF:-1,Tek\ntek.mp4?dizi=1&direkt=1\n"));
        MainActivity a = main(R.id.nav_series);
        // Card 1 ("Tek") must start the player, while card 0 ("Dizi") must open ListActivity
        // instead.
        cards(row(a, "Diğer")).getChildAt(1).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        cards(row(a, "Diğer")).getChildAt(0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), i.getComponent().getClassName());

        ListActivity l = list(i.getStringExtra("url"));
        RecyclerView grid = l.findViewById(R.id.list);
        assertEquals(3, grid.getAdapter().getItemCount());
        // "BÖLÜM 2" is the second of the two episodes, so the playlist size is 2 and the index is
        // 1.
        grid.getChildAt(2).performClick();
        assertEquals(2, Session.playlist.size());
        assertEquals(1, Session.index);
        ((EditText) l.findViewById(R.id.search)).setText("bölüm");
        assertEquals(2, grid.getAdapter().getItemCount());
        ((EditText) l.findViewById(R.id.search)).setText("yok");
        assertEquals("İçerik bulunamadı.", text(l, R.id.empty));
        l.findViewById(R.id.back).performClick();
        assertTrue(l.isFinishing());

        // No route exists for this path, so the dispatcher answers 404 and the screen shows it as
        // the load error.
        assertEquals("Yüklenemedi: HTTP 404", text(list(server.url("/yok.m3u").toString()), R.id.empty));
        // A list with only the header yields no items.
        ListActivity e = list(serve("/bos.m3u", "#EXTM3U\n"));
        assertEquals("İçerik bulunamadı.", text(e, R.id.empty));
        assertTrue(shown(e, R.id.empty));
    }

    @Test public void pinOnlyForAdultItemsWhenSet() throws Exception {
        MainActivity a = main(R.id.nav_fav);
        // One item counts as adult by its title and one by its group.
        List<Item> adult = Arrays.asList(item("XXX Film", "/1.mp4", Types.MOVIE, "Film"),
                item("Gece", "/2.mp4", Types.MOVIE, "Yetişkin"));
        for (Item it : adult) {
            Actions.open(a, it, null);
            assertNotNull(shadowOf(a).getNextStartedActivity());
        }
        // With a PIN set, each adult item shows a dialog and starts nothing until the dialog is
        // answered.
        store().setPin("42");
        for (Item it : adult) {
            Actions.open(a, it, null);
            assertTrue(dialog().isShowing());
            dialog().dismiss();
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // A non-adult item still opens directly while a PIN is set.
        Actions.open(a, item("Haber", "/3.mp4", Types.MOVIE, "Film"), null);
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    private List<String> menu(MainActivity a) {
        // Long-presses the first card in row "A" and returns the dialog's entries as strings.
        cards(row(a, "A")).getChildAt(0).performLongClick();
        ListView lv = dialog().getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(String.valueOf(lv.getAdapter().getItem(i)));
        return out;
    }

    /**
     * Clicks entry i of the latest dialog, then runs the main looper so the result reaches the
     * views.
     */
    private void choose(int i) { dialog().getListView().performItemClick(null, i, i); idle(); }

    @Test public void longPressMenuChangesListAndHistory() throws Exception {
        sources(Types.LIVE, serve("/l.m3u", m3u("A", 1, "a")));
        // Absolute URL of the first generated entry, "a0".
        String url = server.url("/a0.m3u8").toString();
        MainActivity a = main(R.id.nav_live);
        assertEquals(Arrays.asList("Listeme ekle", "Bağlantıyı kopyala"), menu(a));
        choose(0);
        assertTrue(store().isFav(url));
        // A favourite adds the "★ Listem" row above the group rows.
        assertEquals(Arrays.asList("★ Listem", "A"), rows(a));
        assertEquals(View.VISIBLE, cards(row(a, "A")).getChildAt(0).findViewById(R.id.star).getVisibility());
        assertEquals("Listemden çıkar", menu(a).get(0));
        choose(0);
        assertEquals(Arrays.asList("A"), rows(a));
        menu(a);
        choose(1);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Saved progress for the same URL adds a third menu entry for removing it from history.
        store().saveProgress(item("a0", "/a0.m3u8", Types.LIVE, "A"), 0, 0);
        assertEquals("Geçmişten kaldır", menu(a).get(2));
        choose(2);
        assertNull(store().progress(url));
        assertEquals(Arrays.asList("A"), rows(a));
    }

    @Test public void listemShowsRecentsFavouritesSearchAndHint() throws Exception {
        MainActivity a = main(R.id.nav_fav);
        assertTrue(text(a, R.id.emptyText).startsWith("Henüz bir şey yok."));
        assertTrue(a.findViewById(R.id.emptyBtn).getVisibility() != View.VISIBLE);
        // One favourite per type plus one recent item, each expected in its own row in a fixed
        // order.
        store().toggleFav(item("Kanal", "/k.m3u8", Types.LIVE, ""));
        store().toggleFav(item("Film", "/f.mp4", Types.MOVIE, ""));
        store().toggleFav(item("Dizi", "/d.mp4", Types.SERIES, ""));
        store().saveProgress(item("Son", "/s.m3u8", Types.LIVE, ""), 0, 0);
        MainActivity b = main(R.id.nav_fav);
        assertEquals(Arrays.asList("Son izlenenler", "★ Favori kanallar", "★ Favori filmler", "★ Favori diziler"), rows(b));
        ((EditText) b.findViewById(R.id.search)).setText("FİLM");
        until(() -> shown(b, R.id.rvSearch));
        assertEquals(1, ((RecyclerView) b.findViewById(R.id.rvSearch)).getAdapter().getItemCount());
    }
}
