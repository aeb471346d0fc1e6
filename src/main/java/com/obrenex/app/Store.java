/*
 * A process-wide local store kept in a private SharedPreferences file, with every list saved as
 * Gson JSON text. The first instance seeds one default live source and empty movie and series
 * lists when no live list is stored yet. Favorites and history are loaded once into memory and
 * then act as the working copy. Each change rewrites the whole list with apply(). Settings are
 * read straight from preferences on each call, with fixed defaults.
 */
package com.obrenex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Basit yerel veri deposu (SharedPreferences + Gson).
 * Kaynaklar, favoriler, izleme geçmişi ve ayarlar burada tutulur.
 */
public class Store {

    public static final String DEFAULT_LIVE = "https://iptv-org.github.io/iptv/countries/tr.m3u";

    /**
     * The singleton holds the application context, so no activity is kept alive by it.
     */
    private static Store inst;
    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    /**
     * Both caches stay null until first read, and are never reloaded from preferences afterwards.
     */
    private List<Item> favs;
    private List<Progress> hist;

    private Store(Context ctx) {
        sp = ctx.getSharedPreferences("cstv", Context.MODE_PRIVATE);
        // The key's presence marks a seeded store, and an emptied live list is still saved as
        // "[]", so the defaults return only when the key is absent.
        if (!sp.contains("src_live")) {
            List<Source> live = new ArrayList<>();
            live.add(new Source(UUID.randomUUID().toString(), "Türkiye (iptv-org)", DEFAULT_LIVE, Types.LIVE));
            saveSources(Types.LIVE, live);
            saveSources(Types.MOVIE, new ArrayList<>());
            saveSources(Types.SERIES, new ArrayList<>());
        }
    }

    public static synchronized Store get(Context ctx) {
        if (inst == null) inst = new Store(ctx.getApplicationContext());
        return inst;
    }

    // ---------- Kaynaklar ----------
    public List<Source> sources(String type) {
        // Keys are "src_" plus the type, for example "src_movie"; a missing key gives an empty
        // list.
        String js = sp.getString("src_" + type, "[]");
        List<Source> l = gson.fromJson(js, new TypeToken<List<Source>>() {}.getType());
        // Gson yields null for stored "null", which is replaced by a fresh list.
        return l != null ? l : new ArrayList<>();
    }

    public void saveSources(String type, List<Source> list) {
        sp.edit().putString("src_" + type, gson.toJson(list)).apply();
    }

    // ---------- Favoriler ----------
    public synchronized List<Item> favorites() {
        if (favs == null) {
            // The returned list is the cache itself, so callers that change it change the
            // favorites held here.
            favs = gson.fromJson(sp.getString("favs", "[]"), new TypeToken<List<Item>>() {}.getType());
            if (favs == null) favs = new ArrayList<>();
        }
        return favs;
    }

    public boolean isFav(String url) {
        for (Item i : favorites()) if (i.url.equals(url)) return true;
        return false;
    }

    /**
     * Entries are matched by URL. A match is removed and the method returns false; otherwise the
     * item goes to the front, newest first, and it returns true.
     */
    public synchronized boolean toggleFav(Item it) {
        List<Item> f = favorites();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i).url.equals(it.url)) {
                f.remove(i);
                sp.edit().putString("favs", gson.toJson(f)).apply();
                return false;
            }
        }
        f.add(0, it);
        sp.edit().putString("favs", gson.toJson(f)).apply();
        return true;
    }

    // ---------- İzleme geçmişi & devam konumu ----------
    public static class Progress {
        public Item item;
        public long pos;
        public long dur;
        /**
         * Wall-clock milliseconds of the last save.
         */
        public long ts;
    }

    private synchronized List<Progress> hist() {
        if (hist == null) {
            hist = gson.fromJson(sp.getString("hist", "[]"), new TypeToken<List<Progress>>() {}.getType());
            if (hist == null) hist = new ArrayList<>();
        }
        return hist;
    }

    public synchronized void saveProgress(Item it, long pos, long dur) {
        List<Progress> h = hist();
        for (int i = 0; i < h.size(); i++)
            if (h.get(i).item.url.equals(it.url)) { h.remove(i); break; }
        // With dur 1000, a pos of 960 counts as finished and the entry is not re-added; a dur of 0
        // or less never counts as finished.
        boolean finished = dur > 0 && pos > dur * 0.95;
        if (!finished) {
            Progress p = new Progress();
            p.item = it; p.pos = pos; p.dur = dur; p.ts = System.currentTimeMillis();
            h.add(0, p);
        }
        while (h.size() > 200) h.remove(h.size() - 1);
        sp.edit().putString("hist", gson.toJson(h)).apply();
    }

    public synchronized void removeHistory(String url) {
        List<Progress> h = hist();
        for (int i = 0; i < h.size(); i++)
            if (h.get(i).item.url.equals(url)) { h.remove(i); break; }
        // Rewrites the history even when no entry matched.
        sp.edit().putString("hist", gson.toJson(h)).apply();
    }

    /**
     * Returns the stored object itself, or null when the URL has no entry.
     */
    public synchronized Progress progress(String url) {
        for (Progress p : hist()) if (p.item.url.equals(url)) return p;
        return null;
    }

    public synchronized List<Item> recent(String type, boolean resumeOnly) {
        List<Item> out = new ArrayList<>();
        for (Progress p : hist()) {
            // "fav" matches every history entry, whatever its type.
            boolean match = "fav".equals(type) || type.equals(p.item.type);
            if (!match) continue;
            // Entries without a known duration, such as live channels saved with dur 0, are
            // skipped when only resumable items are wanted.
            if (resumeOnly && p.dur <= 0) continue;
            out.add(p.item);
            // Returns at most 40 items, newest first.
            if (out.size() >= 40) break;
        }
        return out;
    }

    // ---------- Ayarlar ----------
    public String pin() { String p = sp.getString("pin", ""); return p.isEmpty() ? null : p; }
    public void setPin(String p) { sp.edit().putString("pin", p == null ? "" : p).apply(); }
    public String userAgent() { return sp.getString("ua", "VLC/3.0.20 LibVLC/3.0.20"); }
    public void setUserAgent(String s) { sp.edit().putString("ua", s).apply(); }
    public boolean insecure() { return sp.getBoolean("insecure", false); }
    public void setInsecure(boolean b) { sp.edit().putBoolean("insecure", b).apply(); }
    public int buffer() { return sp.getInt("buffer", 1); }
    public void setBuffer(int i) { sp.edit().putInt("buffer", i).apply(); }
    public boolean autoPip() { return sp.getBoolean("autopip", true); }
    public void setAutoPip(boolean b) { sp.edit().putBoolean("autopip", b).apply(); }
    public int aspect() { return sp.getInt("aspect", 0); }
    public void setAspect(int i) { sp.edit().putInt("aspect", i).apply(); }
}
