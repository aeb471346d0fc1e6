/*
 * Checks that the main screen opens on the live tab, and that the header title changes as each
 * bottom-navigation tab is selected. It then checks that settings swaps the titled view for the
 * source list and marks the settings nav item selected.
 */
package com.obrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test public void opensOnLiveAndSwitchesTabs() throws Exception {
        MainActivity a = main(R.id.nav_live);
        assertEquals("Canlı TV", text(a, R.id.title));
        int[] tabs = {R.id.nav_movie, R.id.nav_series, R.id.nav_fav};
        String[] titles = {"Filmler", "Diziler", "Listem"};
        for (int i = 0; i < tabs.length; i++) {
            tab(a, tabs[i]);
            assertEquals(titles[i], text(a, R.id.title));
        }
        a.goSettings();
        idle();
        // The settings view has a source list but no title view, which tells it apart from the
        // browse tabs.
        assertTrue(a.findViewById(R.id.srcList) != null && a.findViewById(R.id.title) == null);
        assertEquals(R.id.nav_settings, ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.nav)).getSelectedItemId());
    }
}
