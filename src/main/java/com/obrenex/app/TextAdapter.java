/*
 * A RecyclerView adapter showing a list of strings with at most one highlighted row, and reporting
 * taps to the callback by position. set swaps the whole list and the selection with a full
 * refresh, while select redraws only the old and new highlighted rows.
 */
package com.obrenex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Seçenek listesi (oynatıcı alt ayarları, kaynak seçimi, sezon seçimi vb.). */
public class TextAdapter extends RecyclerView.Adapter<TextAdapter.VH> {

    public interface OnPick { void pick(int position); }

    private List<String> data = new ArrayList<>();
    /**
     * A value of -1 means no row is highlighted.
     */
    private int sel = -1;
    private final OnPick cb;

    public TextAdapter(OnPick cb) { this.cb = cb; }

    public void set(List<String> d, int selected) {
        // The list is kept as given, so later edits to it show only after another refresh.
        this.data = d; this.sel = selected; notifyDataSetChanged();
    }

    public void select(int s) {
        int old = sel; sel = s;
        // Negative indices are skipped, so select(-1) just clears the old highlight.
        if (old >= 0) notifyItemChanged(old);
        if (s >= 0) notifyItemChanged(s);
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tv;
        /**
         * The item_text layout's root view must itself be a TextView, or this cast fails.
         */
        VH(View v) { super(v); tv = (TextView) v; }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup p, int t) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_text, p, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        h.tv.setText(data.get(pos));
        h.tv.setSelected(pos == sel);
        // The selected row gets the accent2 color and the other rows get the text color.
        h.tv.setTextColor(h.tv.getResources().getColor(pos == sel ? R.color.accent2 : R.color.text));
        h.tv.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, because rows
            // may have moved; -1, during removal, is ignored.
            int p = h.getBindingAdapterPosition();
            if (p >= 0) cb.pick(p);
        });
    }

    @Override
    public int getItemCount() { return data.size(); }
}
