/*
 * Browse screen for one content type, built as rows, with chips that filter by source and a
 * debounced search. onViewCreated wires the adapters, then either builds the "fav" mode straight
 * from Store or calls load. load picks the enabled sources and starts one Repo.items request per
 * target. Each callback stores its list in loaded, decrements pending and calls rebuild. rebuild
 * flattens loaded into all, composes hero, recent, favourite and group rows, updates the empty
 * state and reapplies any active search. Search runs on the main-thread handler 300 ms after
 * typing stops.
 */
package com.obrenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrenex.app.RowAdapter.Row;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Genel gezinti ekranı: ust çipler (kaynaklar), satirlar, arama, derin liste.
 * Bölüm adına göre davranır; "fav" bölümü mod olarak gelir.
 */
public class BrowseFragment extends Fragment {
    /**
     * Both the query and the titles are lowercased with Turkish rules, so dotted and dotless i
     * compare the same way on each side.
     */
    private static final Locale TR = new Locale("tr", "TR");
    /**
     * Row.items holds at most this many items; Row.full keeps the whole list for "more".
     */
    private static final int ROW_MAX = 30;

    private String type;
    private Store store;
    private RecyclerView rv, rvSearch;
    private ChipGroup chips;
    private View chipScroll;
    private ProgressBar progress;
    private View emptyBox;
    private TextView emptyText;
    private Button emptyBtn;
    private EditText search;
    private Runnable emptyAction;

    private RowAdapter rows;
    private CardAdapter searchAdapter;

    /**
     * Each load replaces this list, and its identity lets callbacks from older loads be ignored.
     */
    private List<Source> targets = new ArrayList<>();
    private final Map<String, List<Item>> loaded = new LinkedHashMap<>();
    /**
     * pending counts outstanding callbacks of the current load, and errors counts the failed ones.
     */
    private int pending, errors;
    private List<Item> all = new ArrayList<>();
    /**
     * Kept across rebuilds while its url is still in all, so the hero does not change on every
     * callback.
     */
    private Item hero;
    private String selectedId = null; // null = Tümü
    private String lastError = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Item> currentSearch = new ArrayList<>();
    /**
     * Set at the end of onViewCreated so onResume rebuilds only after the views are wired.
     */
    private boolean ready;

    public static BrowseFragment newInstance(String type) {
        BrowseFragment f = new BrowseFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // A missing "type" argument means "live".
        type = getArguments().getString("type", "live");
        store = Store.get(requireContext());

        ((TextView) view.findViewById(R.id.title)).setText(Types.label(type));
        rv = view.findViewById(R.id.rv);
        rvSearch = view.findViewById(R.id.rvSearch);
        chips = view.findViewById(R.id.chips);
        chipScroll = view.findViewById(R.id.chipScroll);
        progress = view.findViewById(R.id.progress);
        emptyBox = view.findViewById(R.id.emptyBox);
        emptyText = view.findViewById(R.id.emptyText);
        emptyBtn = view.findViewById(R.id.emptyBtn);
        search = view.findViewById(R.id.search);

        // satirlar
        rows = new RowAdapter(new RowAdapter.Listener() {
            @Override public void onItem(Item it, List<Item> ctx) {
                // For live, the whole flattened list is the playlist context, so playback can move
                // across all channels, not just the row.
                Actions.open(requireActivity(), it, "live".equals(type) ? all : ctx);
            }
            @Override public void onLong(Item it) {
                // Rebuilds after a menu action so the favourite and history rows show the change.
                Actions.menu(requireActivity(), it, () -> rebuild());
            }
            @Override public void onMore(Row r) {
                // The full row reaches ListActivity through Session, not through extras, and no
                // "url" extra is set.
                Session.listItems = r.full;
                Intent i = new Intent(requireContext(), ListActivity.class);
                i.putExtra("title", r.title);
                i.putExtra("type", type);
                startActivity(i);
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(rows);

        // arama (en az 2 sütun)
        int span = Math.max(2, getResources().getDisplayMetrics().widthPixels / Ui.dp(requireContext(), 140));
        int cell = (getResources().getDisplayMetrics().widthPixels
                - Ui.dp(requireContext(), 16)) / span - Ui.dp(requireContext(), 10);
        rvSearch.setLayoutManager(new GridLayoutManager(requireContext(), span));
        searchAdapter = new CardAdapter(new ArrayList<>(), cell, new CardAdapter.Listener() {
            @Override public void onClick(Item it, int pos) {
                Actions.open(requireActivity(), it, currentSearch);
            }
            @Override public void onLong(Item it, int pos) {
                Actions.menu(requireActivity(), it, null);
            }
        });
        rvSearch.setAdapter(searchAdapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit cancels the pending search and schedules a new one, so it runs once
                // typing pauses for 300 ms.
                handler.removeCallbacks(searchRun);
                handler.postDelayed(searchRun, 300);
            }
        });

        // force=true is passed through to Repo.items, unlike chip changes and the first load.
        view.findViewById(R.id.btnRefresh).setOnClickListener(v -> load(true));
        emptyBtn.setOnClickListener(v -> { if (emptyAction != null) emptyAction.run(); });

        // fav mode uses no sources, so targets stays empty and only Store data is shown.
        if ("fav".equals(type)) {
            chipScroll.setVisibility(View.GONE);
            view.findViewById(R.id.btnRefresh).setVisibility(View.GONE);
            rebuild();
        } else {
            load(false);
        }
        ready = true;
    }

    @Override public void onResume() {
        super.onResume();
        // Because ready is already true by then, this also runs on the first resume, right after
        // onViewCreated.
        if (ready && rows != null) rebuild(); // geri dönüşte geçmiş/favori tazele
    }

    @Override public void onDestroyView() {
        // Drops any queued search so it cannot touch views that are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // ---- Çipler (kaynak filtresi) ----
    private void buildChips(List<Source> enabled) {
        chips.removeAllViews();
        // With fewer than two enabled sources there is nothing to filter, so the chip bar is
        // hidden.
        if (enabled.size() < 2) { chipScroll.setVisibility(View.GONE); return; }
        chipScroll.setVisibility(View.VISIBLE);
        addChip("Tümü", null, enabled);
        for (Source s : enabled) addChip(s.name, s.id, enabled);
    }

    private void addChip(String text, String id, List<Source> enabled) {
        Chip c = (Chip) getLayoutInflater().inflate(R.layout.chip_filter, chips, false);
        c.setText(text);
        // "Tümü" is checked when nothing is selected; a source chip is checked when its id
        // matches.
        c.setChecked(id == null ? selectedId == null : id.equals(selectedId));
        c.setOnClickListener(v -> { selectedId = id; load(false); });
        chips.addView(c);
    }

    // ---- Yükleme ----
    private void load(boolean force) {
        List<Source> enabled = new ArrayList<>();
        for (Source s : store.sources(type)) if (s.enabled) enabled.add(s);

        boolean found = false;
        // A selected source that is now disabled or removed falls back to "all".
        for (Source s : enabled) if (s.id.equals(selectedId)) found = true;
        if (!found) selectedId = null;
        buildChips(enabled);

        targets = new ArrayList<>();
        for (Source s : enabled)
            if (selectedId == null || s.id.equals(selectedId)) targets.add(s);

        // Resetting hero here makes a fresh hero get picked for the new data.
        loaded.clear();
        errors = 0;
        lastError = "";
        hero = null;

        if (targets.isEmpty()) { rebuild(); return; }

        // Each request's callback decrements this; at 0 the spinner hides.
        pending = targets.size();
        progress.setVisibility(View.VISIBLE);
        // Each callback captures this list. Every load assigns a new list, so an identity check
        // tells batches apart even for the same sources.
        List<Source> batch = targets;
        for (Source s : targets) {
            Repo.items(requireContext(), s.url, type, force, (list, err) -> {
                // Callbacks that arrive after the fragment is detached, or for an earlier load, are
                // ignored.
                if (!isAdded() || batch != targets) return;
                pending--;
                // On failure only the latest message is kept. A null error gives "", and a null
                // message gives "null".
                if (list != null) loaded.put(s.id, list);
                else { errors++; lastError = err == null ? "" : String.valueOf(err.getMessage()); }
                if (pending == 0) progress.setVisibility(View.GONE);
                // Rebuilding per callback lets rows appear as each source answers.
                rebuild();
            });
        }
    }

    // ---- Satirlari kur ----
    private void rebuild() {
        // Guards the rebuilds called from callbacks and menus after the fragment is detached.
        if (!isAdded()) return;
        List<Row> list = new ArrayList<>();

        if ("fav".equals(type)) {
            buildFav(list);
        } else {
            // all follows targets order, not arrival order, so row order is stable whichever
            // source answers first.
            all = new ArrayList<>();
            for (Source s : targets) { List<Item> l = loaded.get(s.id); if (l != null) all.addAll(l); }
            buildNormal(list);
        }
        rows.setRows(list);
        updateEmpty(list.isEmpty());

        // Reapplies the active query so the results reflect the new data.
        if (search.getText().length() > 0) searchRun.run();
    }

    private void buildNormal(List<Row> out) {
        boolean live = "live".equals(type);
        if (!live && !all.isEmpty()) {
            // Live gets no hero; other types keep the current hero if its url survived, else pick
            // anew.
            if (hero == null || !containsUrl(all, hero.url)) hero = pickHero();
            if (hero != null) {
                // kind 0 marks the hero row, and its full list is every item sharing the hero's
                // group.
                Row r = new Row(); r.kind = 0; r.hero = hero; r.full = groupOf(hero);
                out.add(r);
            }
        }
        addRow(out, live ? "Son izlenenler" : "İzlemeye devam et", store.recent(type, !live), false);
        List<Item> favs = new ArrayList<>();
        for (Item f : store.favorites()) if (type.equals(f.type)) favs.add(f);
        addRow(out, "★ Listem", favs, false);

        // Groups keep first-appearance order, and null or empty groups go under "Diğer". Groups
        // [Spor, null, Haber, Spor] give rows Spor(2), Diğer(1), Haber(1).
        Map<String, List<Item>> groups = new LinkedHashMap<>();
        for (Item it : all) {
            String g = (it.group == null || it.group.isEmpty()) ? "Diğer" : it.group;
            List<Item> l = groups.get(g);
            if (l == null) { l = new ArrayList<>(); groups.put(g, l); }
            l.add(it);
        }
        // Only group rows can offer "more"; recent and favourites rows never do.
        for (Map.Entry<String, List<Item>> e : groups.entrySet()) addRow(out, e.getKey(), e.getValue(), true);
    }

    private void buildFav(List<Row> out) {
        addRow(out, "Son izlenenler", store.recent("fav", false), false);
        // Favourites of types other than these three are not shown in fav mode.
        String[] ts = {"live", "movie", "series"};
        String[] names = {"★ Favori kanallar", "★ Favori filmler", "★ Favori diziler"};
        for (int i = 0; i < ts.length; i++) {
            List<Item> l = new ArrayList<>();
            for (Item f : store.favorites()) if (ts[i].equals(f.type)) l.add(f);
            addRow(out, names[i], l, false);
        }
    }

    private void addRow(List<Row> out, String title, List<Item> full, boolean allowMore) {
        // Null or empty lists produce no row at all.
        if (full == null || full.isEmpty()) return;
        Row r = new Row();
        r.title = title;
        r.full = full;
        // A 45-item list shows a copy of the first 30 with more set; exactly 30 shows all with no
        // more.
        r.items = full.size() > ROW_MAX ? new ArrayList<>(full.subList(0, ROW_MAX)) : full;
        r.more = allowMore && full.size() > ROW_MAX;
        out.add(r);
    }

    private Item pickHero() {
        List<Item> c = new ArrayList<>();
        // Candidates are the first 200 items found with a non-empty logo, scanning in order.
        // Without any, no hero row is added.
        for (int i = 0; i < all.size() && c.size() < 200; i++) {
            Item it = all.get(i);
            if (it.logo != null && !it.logo.isEmpty()) c.add(it);
        }
        return c.isEmpty() ? null : c.get(new Random().nextInt(c.size()));
    }

    private List<Item> groupOf(Item h) {
        List<Item> g = new ArrayList<>();
        // Null groups match only null groups, so a null-group hero collects the items that have no
        // group.
        for (Item it : all) if (h.group == null ? it.group == null : h.group.equals(it.group)) g.add(it);
        return g;
    }

    private static boolean containsUrl(List<Item> l, String url) {
        for (Item i : l) if (i.url.equals(url)) return true;
        return false;
    }

    // ---- Arama (derin, debounce) ----
    private final Runnable searchRun = new Runnable() {
        @Override public void run() {
            if (!isAdded()) return;
            // Clearing the query hides the results and shows the rows again.
            String q = search.getText().toString().trim().toLowerCase(TR);
            if (q.isEmpty()) {
                rvSearch.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                return;
            }
            List<Item> base = new ArrayList<>();
            if ("fav".equals(type)) {
                base.addAll(store.favorites());
                // fav mode searches favourites plus recent, so an item in both can appear twice.
                base.addAll(store.recent("fav", false));
            } else base = all;

            List<Item> res = new ArrayList<>();
            for (Item it : base) {
                if (it.title != null && it.title.toLowerCase(TR).contains(q)) {
                    res.add(it);
                    // Results stop at 500 to bound the grid size.
                    if (res.size() >= 500) break;
                }
            }
            // Clicking a result uses this list as the playlist context.
            currentSearch = res;
            searchAdapter.set(res);
            rv.setVisibility(View.GONE);
            rvSearch.setVisibility(View.VISIBLE);
        }
    };

    // ---- Boş durum mesajı ----
    private void updateEmpty(boolean empty) {
        // The empty box waits until no request is pending, so it does not flash while sources are
        // loading.
        boolean show = empty && pending == 0;
        emptyBox.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        if ("fav".equals(type)) {
            emptyText.setText("Henüz bir şey yok.\nİçeriklere uzun basarak listene ekleyebilirsin.");
            emptyBtn.setVisibility(View.GONE);
        } else {
            emptyBtn.setVisibility(View.VISIBLE);
            if (targets.isEmpty()) {
                emptyText.setText("Bu bölüm için kaynak yok.\nAyarlar'dan M3U bağlantısı veya dosya ekle.");
                emptyBtn.setText("Kaynak ekle");
                // The cast requires the host activity to be MainActivity.
                emptyAction = () -> ((MainActivity) requireActivity()).goSettings();
            } else {
                // After any failure, the last error message is shown, and the button retries with
                // a forced reload.
                emptyText.setText(errors > 0 ? "Yüklenemedi: " + lastError : "Kaynakta içerik bulunamadı.");
                emptyBtn.setText("Yeniden dene");
                emptyAction = () -> load(true);
            }
        }
    }
}
