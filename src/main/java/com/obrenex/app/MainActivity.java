/*
 * Hosts the bottom navigation bar and swaps the fragment in the container on each selection: a
 * BrowseFragment for live, movie, series or fav, and SettingsFragment for any other item.
 */
package com.obrenex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {
    private BottomNavigationView nav;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        nav = findViewById(R.id.nav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            Fragment f;
            if (id == R.id.nav_live) f = BrowseFragment.newInstance("live");
            else if (id == R.id.nav_movie) f = BrowseFragment.newInstance("movie");
            else if (id == R.id.nav_series) f = BrowseFragment.newInstance("series");
            else if (id == R.id.nav_fav) f = BrowseFragment.newInstance("fav");
            else f = new SettingsFragment();
            // No back-stack entry is added, so Back does not return to the previous tab.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
            return true;
        });
        // Only on first creation; after recreation the fragment manager restores the current
        // fragment, and selecting here would replace it again.
        if (b == null) nav.setSelectedItemId(R.id.nav_live);
    }

    /** Ayarlar sekmesine geçer. */
    public void goSettings() { nav.setSelectedItemId(R.id.nav_settings); }
}
