/*
 * Feeds the browse screen's RecyclerView with two kinds of row: one large card built from
 * Row.hero, and titled rows that each hold a nested horizontal CardAdapter. setRows replaces the
 * whole list and redraws everything. All clicks go to one Listener. A tap passes the tapped item
 * together with its row's full list, so the receiver gets the whole context rather than only the
 * cards on screen.
 */
package com.obrenex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/** Gezinti ekranının satırları: üstte büyük kart (hero), altında başlıklı yatay kart listeleri. */
public class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * kind 0 marks a hero row and any other value a titled row. items is what the row draws, full
     * is the list handed to onItem, and more decides whether the "more" link is visible.
     */
    public static class Row {
        public int kind = 1;               // 0 = hero, diğerleri başlıklı satır
        public String title;
        public Item hero;
        public List<Item> items = new ArrayList<>(); // gösterilenler (en çok 30)
        public List<Item> full = new ArrayList<>();  // tüm liste
        public boolean more;
    }

    public interface Listener {
        void onItem(Item it, List<Item> ctx);
        void onLong(Item it);
        void onMore(Row r);
    }

    private List<Row> rows = new ArrayList<>();
    private final Listener listener;

    public RowAdapter(Listener listener) { this.listener = listener; }

    public void setRows(List<Row> list) {
        this.rows = list;
        notifyDataSetChanged();
    }

    /**
     * Collapses every non-zero kind to 1, so the view type always matches one of the two holders
     * built in onCreateViewHolder.
     */
    @Override public int getItemViewType(int pos) { return rows.get(pos).kind == 0 ? 0 : 1; }

    @Override public int getItemCount() { return rows.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int kind) {
        LayoutInflater inf = LayoutInflater.from(p.getContext());
        if (kind == 0) return new HeroVH(inf.inflate(R.layout.item_hero, p, false));
        return new RowVH(inf.inflate(R.layout.item_row, p, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        Row r = rows.get(pos);
        if (vh instanceof HeroVH) {
            HeroVH h = (HeroVH) vh;
            h.title.setText(r.hero.title);
            Glide.with(h.img).load(r.hero.logo).into(h.img);
            // A hero tap passes r.full, not a single item, as the playback context.
            h.itemView.setOnClickListener(v -> listener.onItem(r.hero, r.full));
            h.itemView.setOnLongClickListener(v -> { listener.onLong(r.hero); return true; });
            return;
        }
        RowVH h = (RowVH) vh;
        // Stored on the holder because the card listener, created once in the constructor, reads
        // row at click time. Rebinding the holder to another row changes which full list a tap
        // passes.
        h.row = r;
        h.title.setText(r.title);
        h.more.setVisibility(r.more ? View.VISIBLE : View.GONE);
        h.more.setOnClickListener(v -> listener.onMore(r));
        h.cards.set(r.items);
    }

    static class HeroVH extends RecyclerView.ViewHolder {
        final ImageView img;
        final TextView title;
        HeroVH(View v) {
            super(v);
            img = v.findViewById(R.id.heroImg);
            title = v.findViewById(R.id.heroTitle);
        }
    }

    /**
     * Not static, so its card listener can reach the adapter's listener field.
     */
    class RowVH extends RecyclerView.ViewHolder {
        final TextView title, more;
        final CardAdapter cards;
        Row row;
        RowVH(View v) {
            super(v);
            title = v.findViewById(R.id.rowTitle);
            more = v.findViewById(R.id.rowMore);
            RecyclerView list = v.findViewById(R.id.rowList);
            list.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false));
            // gridW 0: kartlar kendi sabit genişliklerini kullanır.
            cards = new CardAdapter(null, 0, new CardAdapter.Listener() {
                @Override public void onClick(Item it, int index) { listener.onItem(it, row.full); }
                @Override public void onLong(Item it, int index) { listener.onLong(it); }
            });
            list.setAdapter(cards);
        }
    }
}
