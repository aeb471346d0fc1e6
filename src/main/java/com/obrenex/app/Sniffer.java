/*
 * Works out whether a media address is HLS, DASH or a progressive file, either from the URL shape
 * alone with hint or by fetching it with sniff. sniff follows up to four hops. On each hop it
 * reads at most 2048 bytes, checks the content type and leading text for playlist or manifest
 * markers, and otherwise looks for a follow-on link in bare-URL, JSON or text bodies, using hint
 * to accept only stream-like links. The user agent comes from Store and the HTTP client from Net.
 * Every failure ends the loop and keeps the last URL reached.
 */
package com.obrenex.app;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTML içi / dışarıdan video adreslerini tanımak ve yayın linkine kadar çözmek.
 */
public final class Sniffer {

    private Sniffer() {}

    /**
     * Adresin oynatılabilir bir yayın (m3u8/mp4/mpd/ts vb.) olduğunu yalnızca URL
     * görünümünden tahmin eder; ağ isteği yapmaz. Tahmin belirsizse null döner.
     * Döndürdüğü değer sniff()'in modlarıyla aynıdır: "hls" | "dash" | "prog".
     */
    public static String hint(String url) {
        if (url == null) return null;
        String u = url.toLowerCase(Locale.ROOT);
        // Any address carrying this flag, in any letter case, is left unclassified.
        if (u.contains("direkt=1")) return null;
        // Non-web addresses, such as a content URI or file path, are assumed to be plain files
        // without parsing.
        if (!u.startsWith("http")) return "prog";
        String path = Uri.parse(url).getPath();
        if (path == null) return null;
        path = path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) return "hls";
        if (path.endsWith(".mpd")) return "dash";
        for (String ext : new String[]{".mp4", ".mkv", ".avi", ".mov", ".webm", ".flv",
                ".ts", ".mp3", ".aac", ".m4v", ".wmv"}) {
            if (path.endsWith(ext)) return "prog";
        }
        return null;
    }

    public static class Result {
        public String url;            // çözümlenmiş nihai adres
        public String mode = "prog";  // hls | dash | prog
    }

    /**
     * The match stops at quotes, whitespace, angle brackets and backslashes, so a link inside a
     * JSON string or HTML attribute ends at its delimiter.
     */
    private static final Pattern URL_IN_TEXT =
            Pattern.compile("https?://[^\"'\\s<>\\\\]+");

    public static Result sniff(Context ctx, String target) {
        Result r = new Result();
        r.url = target;

        String ua = Store.get(ctx).userAgent();
        // en fazla 4 adım boyunca dönen bağlantıyı takip et
        for (int guard = 0; guard < 4; guard++) {
            // A hop that produced a non-web link stops here, keeping that link with the current
            // mode.
            if (!r.url.toLowerCase(Locale.ROOT).startsWith("http")) break;
            Request q = new Request.Builder().url(r.url).header("User-Agent", ua).build();
            try (Response resp = Net.client(ctx).newCall(q).execute()) {
                ResponseBody b = resp.body();
                // A non-2xx reply or missing body keeps the previous URL, and mode stays "prog"
                // because mode is only assigned when the loop ends.
                if (!resp.isSuccessful() || b == null) break;
                MediaType ct = b.contentType();
                String type = ct == null ? "" : ct.toString().toLowerCase(Locale.ROOT);
                // Fills the buffer until it is full or read returns no bytes; closing the stream
                // abandons the rest of the download.
                byte[] head = new byte[2048];
                int n = 0;
                try (InputStream in = b.byteStream()) {
                    int rd;
                    while (n < head.length && (rd = in.read(head, n, head.length - n)) > 0) n += rd;
                }
                String text = new String(head, 0, n, StandardCharsets.UTF_8).trim();

                // The content type is tested first, so an mpegurl type wins even if the body text
                // is unusual.
                if (type.contains("mpegurl") || text.startsWith("#EXTM3U") || text.startsWith("#EXT-X")) {
                    r.mode = "hls"; break;
                }
                if (type.contains("dash+xml") || text.contains("<MPD")) {
                    r.mode = "dash"; break;
                }
                if (type.startsWith("video/") || type.startsWith("audio/")) {
                    r.mode = "prog"; break;
                }
                String next = null;
                // A body that is just one URL with no whitespace, after trimming, is treated as a
                // redirect written as text.
                if (text.startsWith("http") && !text.matches("(?s).*\\s.*")) {
                    next = text; // doğrudan bir bağlantı dönmüş
                } else if (text.startsWith("{") || text.startsWith("[") ||
                        type.contains("json") || type.startsWith("text/")) {
                    // JSON / HTML içinden, akışa benzeyen ilk bağlantıyı ara
                    String hay = text.replace("\\/", "/");
                    Matcher m = URL_IN_TEXT.matcher(hay);
                    while (m.find()) if (hint(m.group()) != null) { next = m.group(); break; }
                }
                // A dead end or a link back to itself is taken to be the media itself.
                if (next == null || next.equals(r.url)) { r.mode = "prog"; break; }
                r.url = next;
            } catch (Exception e) {
                break;
            }
        }
        // After four inconclusive hops, url holds the last link found, never fetched, with mode
        // "prog".
        return r;
    }
}
