/*
 * Turns playlist text into a list of Items. Text starting with "[" or "{" goes to parseJson;
 * anything else is read line by line as M3U, where #EXTINF and #EXTGRP lines set pending title,
 * logo, group and id that the next non-# line (the stream URL) consumes and then clears. resolve
 * makes relative URLs and logos absolute against an http base, fallbackName derives a title from
 * the URL when none is given, and every item gets the caller's type and "Diğer" when it has no
 * group.
 */
package com.obrenex.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** M3U/M3U8 ayrıştırıcı. Klasik #EXTINF ve JSON destekler. */
public final class M3uParser {
    private M3uParser() {}

    /**
     * Matches key="value" pairs whose key is word characters or hyphens and whose value contains
     * no quote.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public static List<Item> parse(String text, String baseUrl, String type) {
        String t = text == null ? "" : text.trim();
        if (t.startsWith("[") || t.startsWith("{")) {
            // Any JSON error yields an empty list rather than a retry as M3U.
            try { return parseJson(t, baseUrl, type); } catch (Exception ignore) { return new ArrayList<Item>(); }
        }
        List<Item> out = new ArrayList<>();
        // Splits on both \n and \r\n line ends.
        String[] lines = t.split("\\r?\\n");
        // tTitle stays null until an #EXTINF is seen; the other pending fields start empty.
        String tTitle = null, tLogo = "", tGroup = "", tId = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                String tName = "";
                int ci = 0;
                Matcher m = ATTR.matcher(line);
                while (m.find()) {
                    ci = m.end();
                    // Keys are lowercased so TVG-LOGO also matches; values keep their case and
                    // unknown keys are ignored.
                    String k = m.group(1).toLowerCase(Locale.ROOT), v = m.group(2);
                    if (k.equals("tvg-logo")) tLogo = v;
                    else if (k.equals("group-title")) tGroup = v;
                    else if (k.equals("tvg-id")) tId = v;
                    else if (k.equals("tvg-name")) tName = v;
                }
                // The title starts after the first comma past the last attribute, so commas inside
                // attributes are skipped and quotes in the title are kept. E.g. tvg-name="A, B"
                // group-title="X",Kanal 1 gives "Kanal 1". With no attribute the first comma is used.
                int comma = line.indexOf(',', ci);
                // With no comma the title falls back to tvg-name.
                String inf = comma >= 0 ? line.substring(comma + 1).trim() : "";
                tTitle = inf.isEmpty() ? tName : inf;
            } else if (line.startsWith("#EXTGRP:")) {
                // "#EXTGRP:" is eight characters long; this overrides a group-title read from the
                // #EXTINF line.
                tGroup = line.substring(8).trim();
            } else if (!line.startsWith("#")) {
                Item it = new Item();
                it.url = resolve(baseUrl, line);
                it.title = (tTitle != null && !tTitle.isEmpty()) ? tTitle : fallbackName(line);
                it.logo = resolve(baseUrl, tLogo);
                it.group = tGroup.isEmpty() ? "Diğer" : tGroup;
                it.tvgId = tId;
                it.type = type;
                out.add(it);
                // Cleared so a following URL without its own #EXTINF gets no inherited metadata
                // and takes its name from the URL.
                tTitle = null; tLogo = ""; tGroup = ""; tId = "";
            }
        }
        return out;
    }

    private static List<Item> parseJson(String t, String baseUrl, String type) {
        JsonElement root = JsonParser.parseString(t);
        JsonArray arr = null;
        // For an object, the first array-valued property in entry order is used, e.g.
        // {"count":2,"items":[...]} reads items.
        if (root.isJsonArray()) arr = root.getAsJsonArray();
        else if (root.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonArray()) { arr = e.getValue().getAsJsonArray(); break; }
            }
        }
        List<Item> out = new ArrayList<>();
        if (arr == null) return out;
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            Item it = new Item();
            it.title = pick(o, "title", "name", "baslik", "ad", "isim");
            it.url = resolve(baseUrl, pick(o, "url", "link", "stream", "src", "video"));
            it.logo = resolve(baseUrl, pick(o, "logo", "image", "poster", "icon", "resim", "thumb", "cover"));
            String grp = pick(o, "group", "category", "kategori");
            it.group = grp.isEmpty() ? "Diğer" : grp;
            it.type = type;
            // Entries without a URL are dropped before the title fallback is applied.
            if (it.url.isEmpty()) continue;
            if (it.title.isEmpty()) it.title = fallbackName(it.url);
            out.add(it);
        }
        return out;
    }

    private static String pick(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            // The first listed key holding a primitive wins; objects, arrays and JSON null are
            // skipped, and numbers come back as text.
            if (e != null && e.isJsonPrimitive()) return e.getAsString().trim();
        }
        return "";
    }

    private static String fallbackName(String url) {
        String n = url.lastIndexOf('/') >= 0 ? url.substring(url.lastIndexOf('/') + 1) : url;
        int q = n.indexOf('?');
        if (q > 0) n = n.substring(0, q);
        return n.isEmpty() ? url : n;
    }

    static String resolve(String base, String ref) {
        if (ref == null || ref.isEmpty()) return "";
        String lower = ref.toLowerCase(Locale.ROOT);
        // "http" also covers https; refs with these prefixes are returned unchanged.
        if (lower.startsWith("http") || lower.startsWith("rtmp") || lower.startsWith("rtsp")
                || lower.startsWith("udp") || lower.startsWith("content:") || lower.startsWith("file:")) return ref;
        try {
            if (base != null && base.toLowerCase(Locale.ROOT).startsWith("http")) return new URI(base).resolve(ref).toString();
        } catch (Exception ignore) {}
        return ref;
    }
}
