/*
 * Shows one list of items as a grid with a live search box. Items come from Repo for the "url"
 * extra, or without a url from a copy of Session.listItems; either way filter() then builds a
 * fresh shown list and hands it to the adapter. Span and cell width are computed once from screen
 * width. Taps open via Actions with the currently shown list, long presses open Actions.menu, and
 * onResume redraws the cards so Store-driven badges catch up with changes made elsewhere.
 */
package com.obrenex.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Bir klasör (kaynak/dizi) veya bir kategori listesini ızgara olarak gösterir + arama. */
public class ListActivity extends AppCompatActivity {
    /**
     * Turkish rules keep query and titles lowercased alike, e.g. "I" becomes "ı" and "İ" becomes
     * "i".
     */
    private static final Locale TR = new Locale("tr", "TR");
    private String type;
    /**
     * items is the full list; shown is the filtered view and is replaced, never edited in place,
     * by filter().
     */
    private List<Item> items = new ArrayList<>();
    private List<Item> shown = new ArrayList<>();
    private CardAdapter adapter;
    private RecyclerView rv;
    private ProgressBar progress;
    private TextView empty;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_list);
        type = getIntent().getStringExtra("type");
        // A missing type falls back to "movie", so cards use the 2:3 poster shape.
        if (type == null) type = "movie";

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.back).setOnClickListener(v -> finish());

        rv = findViewById(R.id.list);
        progress = findViewById(R.id.progress);
        empty = findViewById(R.id.empty);

        boolean live = "live".equals(type);
        // Poster: dar sütun; canlı: geniş sütun. Sütun sayısı ekran genişliğine göre (en az 2).
        int sw = getResources().getDisplayMetrics().widthPixels;
        int spanWdp = live ? 190 : 124;
        // E.g. sw=1080 px with Ui.dp(this,124)=372 gives span 2; live with 570 px per column gives
        // 1, raised to the minimum of 2. cellW is then (1080-48)/2-30=486 if 16 dp is 48 and 10 dp
        // is 30.
        int span = Math.max(2, sw / Ui.dp(this, spanWdp));
        int cellW = (sw - Ui.dp(this, 16)) / span - Ui.dp(this, 10);
        rv.setLayoutManager(new GridLayoutManager(this, span));
        // The adapter starts with the empty shown list; onClick reads the field at click time, so
        // it passes the latest filtered list.
        adapter = new CardAdapter(shown, cellW, new CardAdapter.Listener() {
            public void onClick(Item it, int index) { Actions.open(ListActivity.this, it, shown); }
            public void onLong(Item it, int index) {
                // Whatever the menu changed, every card is redrawn so stars and progress reflect
                // Store.
                Actions.menu(ListActivity.this, it, () -> adapter.notifyDataSetChanged());
            }
        });
        rv.setAdapter(adapter);

        EditText search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) { filter(s.toString()); }
        });

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            // Yedek: bekleyen listeyi al (kopyayla, çökmesin)
            items = Session.listItems != null ? new ArrayList<>(Session.listItems) : new ArrayList<>();
            // Progress is hidden before filter() so that filter can show the empty message for an
            // empty list.
            progress.setVisibility(View.GONE);
            filter("");
            return;
        }

        // A null list means loading failed; the error text is shown and items stays empty.
        Repo.items(this, url, type, false, (list, err) -> {
            progress.setVisibility(View.GONE);
            if (list == null) {
                // With no exception the message ends after the colon.
                empty.setText("Yüklenemedi: " + (err != null ? err.getMessage() : ""));
                empty.setVisibility(View.VISIBLE);
                return;
            }
            items = list;
            filter("");
        });
    }

    private void filter(String q) {
        String qq = q.trim().toLowerCase(TR);
        shown = new ArrayList<>();
        for (Item it : items) {
            // An empty query keeps every item; otherwise the query must appear anywhere in the
            // title.
            if (!qq.isEmpty() && !it.title.toLowerCase(TR).contains(qq)) continue;
            shown.add(it);
        }
        adapter.set(shown);
        empty.setText("İçerik bulunamadı.");
        // The empty message appears only once loading has finished and nothing is shown.
        empty.setVisibility(shown.isEmpty() && progress.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bindings read favourites and progress from Store, so rebinding here picks up changes
        // made in other screens.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
