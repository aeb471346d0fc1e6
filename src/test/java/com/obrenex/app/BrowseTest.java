/*
 * Robolectric tests of the browse tabs: group rows, the hero row and 30-card limit with its more
 * link, history and favourite rows, chips per source, Turkish-aware search, and empty, error and
 * retry states. Taps that start playback are checked through Session.playlist and Session.index,
 * which span the whole merged list or the search results.
 */
package com.obrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class BrowseTest extends AppTest {
    @Test public void liveTabShowsGroupsAndPlaysWithinMergedList() throws Exception {
        // Two bodies are joined: h0 and h1 in Haber, s0 in Spor, for 3 merged items.
        sources(Types.LIVE, serve("/live.m3u", m3u("Haber", 2, "h") + m3u("Spor", 1, "s")));
        MainActivity a = main(R.id.nav_live);
        assertEquals(Arrays.asList("Haber", "Spor"), rows(a));
        // Spor's only card is third overall, hence index 2 of 3.
        cards(row(a, "Spor")).getChildAt(0).performClick();
        idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, Session.playlist.size());
        assertEquals(2, Session.index);
        // Yenile önbelleği atlayıp yeniden ister.
        a.findViewById(R.id.btnRefresh).performClick();
        // A second request for the path shows that refresh bypassed the cache.
        until(() -> hits("/live.m3u") == 2 && !shown(a, R.id.progress));
        assertEquals(Arrays.asList("Haber", "Spor"), rows(a));
    }

    @Test public void movieRowsHaveHeroLimitAndMore() throws Exception {
        // The 40 entries in A exceed the limit, giving 30 cards plus the more link. B's 2 entries
        // fit.
        sources(Types.MOVIE, serve("/m.m3u", m3u("A", 40, "a") + m3u("B", 2, "b")));
        MainActivity a = main(R.id.nav_movie);
        assertEquals(Arrays.asList("hero", "A", "B"), rows(a));
        assertEquals(30, cards(row(a, "A")).getAdapter().getItemCount());
        assertTrue(row(a, "A").findViewById(R.id.rowMore).getVisibility() == View.VISIBLE);
        assertEquals(2, cards(row(a, "B")).getAdapter().getItemCount());
        assertFalse(row(a, "B").findViewById(R.id.rowMore).getVisibility() == View.VISIBLE);

        // Tapping b1 gives a playlist of only row B's full list, with index 1.
        cards(row(a, "B")).getChildAt(1).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("b0", Session.playlist.get(0).title);
        assertEquals(2, Session.playlist.size());
        assertEquals(1, Session.index);

        // The more link opens ListActivity titled "A" holding all 40 entries.
        row(a, "A").findViewById(R.id.rowMore).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("A", i.getStringExtra("title"));
        ListActivity l = Robolectric.buildActivity(ListActivity.class, i).setup().get();
        idle();
        assertEquals(40, ((RecyclerView) l.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test public void historyAndFavouritesGetRows() throws Exception {
        String url = serve("/m.m3u", m3u("A", 2, "a"));
        sources(Types.MOVIE, url);
        Item it = item("Film", "/film.mp4", Types.MOVIE, "");
        // 20 s of 60 s watched puts the item in the continue row, and the favourite adds Listem.
        // Both rows sit above the group rows.
        store().saveProgress(it, 20000, 60000);
        store().toggleFav(it);
        MainActivity a = main(R.id.nav_movie);
        assertEquals(Arrays.asList("hero", "İzlemeye devam et", "★ Listem", "A"), rows(a));
    }

    @Test public void chipsFilterBySource() throws Exception {
        // With two sources there are 3 chips: "Tümü" plus one per source.
        sources(Types.LIVE, serve("/1.m3u", m3u("Bir", 1, "x")), serve("/2.m3u", m3u("İki", 1, "y")));
        MainActivity a = main(R.id.nav_live);
        ChipGroup chips = a.findViewById(R.id.chips);
        assertTrue(shown(a, R.id.chipScroll));
        assertEquals(3, chips.getChildCount());
        assertEquals("Tümü", ((Chip) chips.getChildAt(0)).getText().toString());
        assertEquals(Arrays.asList("Bir", "İki"), rows(a));
        // Chip 2 is the second source, so only its row "İki" remains.
        chips.getChildAt(2).performClick();
        until(() -> !shown(a, R.id.progress));
        assertEquals(Arrays.asList("İki"), rows(a));
        assertTrue(((Chip) ((ChipGroup) a.findViewById(R.id.chips)).getChildAt(2)).isChecked());
    }

    @Test public void searchFoldsTurkishCaseAndPlaysResults() throws Exception {
        // "ırmak" must match "IRMAK TV" and "Irmak Haber" but not "İstanbul".
        String list = "#EXTINF:-1,IRMAK TV\nirmak.m3u8\n#EXTINF:-1,İstanbul\nist.m3u8\n#EXTINF:-1,Irmak Haber\nih.m3u8\n";
        sources(Types.LIVE, serve("/l.m3u", list));
        MainActivity a = main(R.id.nav_live);
        EditText search = a.findViewById(R.id.search);
        RecyclerView grid = a.findViewById(R.id.rvSearch);
        search.setText("ırmak");
        until(() -> shown(a, R.id.rvSearch));
        assertEquals(2, grid.getAdapter().getItemCount());
        // The second result plays with index 1 within the 2 results.
        grid.getChildAt(1).performClick();
        assertEquals(2, Session.playlist.size());
        assertEquals(1, Session.index);
        search.setText("istanbul");
        until(() -> grid.getAdapter().getItemCount() == 1);
        // Clearing the text brings back the row view and hides the results.
        search.setText("");
        until(() -> shown(a, R.id.rv) && !shown(a, R.id.rvSearch));
    }

    @Test public void emptyAndErrorStates() throws Exception {
        // With no sources, the empty button reads "Kaynak ekle" and switches to settings.
        MainActivity a = main(R.id.nav_live);
        assertEquals("Kaynak ekle", text(a, R.id.emptyBtn));
        a.findViewById(R.id.emptyBtn).performClick();
        idle();
        assertEquals(R.id.nav_settings, ((BottomNavigationView) a.findViewById(R.id.nav)).getSelectedItemId());

        // The source points at an unrouted path, so loading fails with 404.
        sources(Types.MOVIE, server.url("/yok.m3u").toString());
        MainActivity b = main(R.id.nav_movie);
        assertEquals("Yüklenemedi: HTTP 404", text(b, R.id.emptyText));
        assertEquals("Yeniden dene", text(b, R.id.emptyBtn));
        serve("/yok.m3u", "#EXTM3U\n");
        // İki hızlı dokunuş: eski yüklemenin yanıtı yenisinin sayacını bozmamalı.
        b.findViewById(R.id.emptyBtn).performClick();
        b.findViewById(R.id.emptyBtn).performClick();
        until(() -> hits("/yok.m3u") == 3 && !shown(b, R.id.progress));
        Thread.sleep(300);
        idle();
        assertTrue(shown(b, R.id.emptyBox));
        assertEquals("Kaynakta içerik bulunamadı.", text(b, R.id.emptyText));
        // Once the source has content, a retry shows the hero row and row G.
        serve("/yok.m3u", m3u("G", 1, "g"));
        b.findViewById(R.id.emptyBtn).performClick();
        until(() -> !shown(b, R.id.progress));
        assertFalse(shown(b, R.id.emptyBox));
        assertEquals(Arrays.asList("hero", "G"), rows(b));
    }
}
