package com.obrenex.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/** Kaynak listelerini (http(s), content:, file:) arka planda okuyup ayrıştırır; bellekte tutar. */
public final class Repo {

    public interface Callback { void done(List<Item> list, Exception err); }

    private static final Map<String, List<Item>> cache = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private Repo() {}

    /** Sonuç ana iş parçacığında döner: liste ya da (null, hata). force önbelleği atlar. */
    public static void items(Context ctx, String url, String type, boolean force, Callback cb) {
        Context app = ctx.getApplicationContext();
        // The key is type, then "|", then URL. The same URL loaded under two types is therefore
        // cached twice.
        String key = type + "|" + url;
        List<Item> kept;
        // The map is read under its lock because the worker thread writes to it. force only skips
        // this lookup; a successful forced load still replaces the entry.
        synchronized (cache) { kept = force ? null : cache.get(key); }
        if (kept != null) { main.post(() -> cb.done(kept, null)); return; }
        new Thread(() -> {
            List<Item> list = null;
            Exception err = null;
            try {
                list = M3uParser.parse(read(app, url), url, type);
                // Only a successful parse is stored. A failed load, forced or not, leaves any
                // older entry in place.
                synchronized (cache) { cache.put(key, list); }
            } catch (Exception e) { err = e; }
            // Copied into effectively final locals so the posted lambda can capture them.
            List<Item> l = list;
            Exception e = err;
            main.post(() -> cb.done(l, e));
        }).start();
    }

    private static String read(Context ctx, String url) throws IOException {
        if (url.toLowerCase(Locale.ROOT).startsWith("http")) {
            Request q = new Request.Builder().url(url).header("User-Agent", Store.get(ctx).userAgent()).build();
            try (Response r = Net.client(ctx).newCall(q).execute()) {
                if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                return r.body().string();
            }
        }
        // Ayarlar'da seçilen dosya (content:) veya file: adresi.
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(url))) {
            if (in == null) throw new IOException("Dosya açılamadı");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns 0 or -1. The whole stream is buffered in memory and then
            // decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
