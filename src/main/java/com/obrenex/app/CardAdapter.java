/*
 * Binds Item objects into fixed-aspect cards in a RecyclerView. Each bind sizes the card (16:9
 * when type is "live", 2:3 otherwise), shows a two-letter placeholder from the title, loads the
 * logo with Glide and hides the placeholder once the image arrives, then sets the favourite star
 * and playback bar from Store. Card width is gridW when positive, otherwise a fixed dp width per
 * kind. Taps and long presses look up the holder's position at click time and pass the item from
 * the current list to the Listener.
 */
package com.obrenex.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.VH> {

    public interface Listener {
        void onClick(Item it, int index);
        void onLong(Item it, int index);
    }

    /**
     * Replaced wholesale by set(), and the click handlers read it at click time, so they always
     * index the latest list.
     */
    private List<Item> items;
    private final Listener listener;
    private final int gridW; // 0 → sabit kart genişliği, >0 → ızgara (dolu genişlik)
    private static final int W_LIVE = 200; // 16:9 kanal kartı — logo önemli
    private static final int W_PORT = 130; // 2:3 poster — film/dizi

    public CardAdapter(List<Item> items, int gridW, Listener listener) {
        // Only the constructor turns null into an empty list; set() stores its argument as given.
        this.items = items != null ? items : new ArrayList<Item>();
        this.gridW = gridW;
        this.listener = listener;
    }

    public void set(List<Item> list) {
        this.items = list;
        // No diff is computed, so every visible card is rebound.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int type) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false));
    }

    /**
     * Holds the item_card views, looked up once per holder and reused for every later bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        final View root;
        final ImageView img;
        final TextView ph, name, star;
        final ProgressBar prog;
        VH(View v) {
            super(v);
            root = v;
            img = v.findViewById(R.id.img);
            ph = v.findViewById(R.id.ph);
            name = v.findViewById(R.id.name);
            star = v.findViewById(R.id.star);
            prog = v.findViewById(R.id.prog);
        }
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        Item it = items.get(pos);
        boolean live = "live".equals(it.type);
        // Holders are recycled between live and poster items, so size is recomputed on every bind;
        // e.g. w=400 px live gives 400*9/16=225, w=260 px poster gives 260*3/2=390, with integer
        // division truncating.
        int w = gridW > 0 ? gridW : Ui.dp(h.root.getContext(), live ? W_LIVE : W_PORT);
        int hh = live ? (w * 9 / 16) : (w * 3 / 2);
        ViewGroup.LayoutParams lp = h.root.getLayoutParams();
        lp.width = w;
        lp.height = hh;
        h.root.setLayoutParams(lp);

        h.name.setText(it.title);
        String nm = it.title == null ? "" : it.title.trim();
        // Placeholder is the first two characters of the trimmed title in upper case: "  kanal 1"
        // gives "KA", a one-character title gives that character, null gives an empty text.
        h.ph.setText(nm.length() >= 2 ? nm.substring(0, 2).toUpperCase() : nm.toUpperCase());
        // Reset to visible on every bind because a recycled holder may still have it hidden from
        // an earlier successful load.
        h.ph.setVisibility(View.VISIBLE);
        // Logolar şeffaf ve dikdörtgen — kutudan taşmasın diye içe oturt + FIT.
        int pad = live ? Ui.dp(h.root.getContext(), 14) : 0;
        h.img.setPadding(pad, pad, pad, pad);
        h.img.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (it.logo != null && !it.logo.isEmpty()) {
            // Both callbacks return false, so Glide still places the result or error itself; the
            // placeholder is hidden only when an image is actually ready.
            Glide.with(h.img).load(it.logo).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object m, Target<Drawable> t, boolean f) {
                    h.ph.setVisibility(View.VISIBLE);
                    return false;
                }
                @Override
                public boolean onResourceReady(Drawable d, Object m, Target<Drawable> t, DataSource s, boolean f) {
                    h.ph.setVisibility(View.GONE);
                    return false;
                }
            }).into(h.img);
        } else {
            // Yükleme yapmayacağız → varsa eski görseli (ve bekleyen isteği) at, baş harf kalsın.
            Glide.with(h.img).clear(h.img);
            h.img.setImageDrawable(null);
        }

        Store st = Store.get(h.root.getContext());
        h.star.setVisibility(st.isFav(it.url) ? View.VISIBLE : View.GONE);
        // Live items never show progress, and a null from Store means no saved position.
        Store.Progress p = live ? null : st.progress(it.url);
        if (p != null && p.dur > 0) {
            h.prog.setMax(1000);
            // Progress is in thousandths of the duration, e.g. pos 30000 of dur 120000 gives 250;
            // the dur > 0 check avoids dividing by zero.
            h.prog.setProgress((int) (p.pos * 1000 / p.dur));
            h.prog.setVisibility(View.VISIBLE);
        } else {
            h.prog.setVisibility(View.GONE);
        }

        h.root.setOnClickListener(v -> {
            // The bound pos may be stale after list changes, so the position is read now; -1 (no
            // position) means the holder is detached and the click is ignored.
            int p2 = h.getBindingAdapterPosition();
            if (p2 >= 0 && listener != null) listener.onClick(items.get(p2), p2);
        });
        h.root.setOnLongClickListener(v -> {
            int p2 = h.getBindingAdapterPosition();
            if (p2 >= 0 && listener != null) listener.onLong(items.get(p2), p2);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() { return items.size(); }
}
