package com.obrenex.app;

import java.util.Locale;

/** Tek içerik öğesi: canlı kanal veya film/dizi-klasörü. */
public class Item {
    public String title = "";
    public String url = "";
    public String logo = "";
    public String group = "";
    public String tvgId = "";
    public String type = "live"; // live | movie | series

    /** Doğrudan oynatılabilir link mi? (girilemez) */
    public boolean isDirect() {
        // Case-insensitive substring match, so "DIREKT=1" anywhere in the URL counts.
        return url != null && url.toLowerCase(Locale.ROOT).contains("direkt=1");
    }

    /** İçine girilebilir klasör mü? (kaynak= veya dizi= parametresi taşır) */
    public boolean isFolder() {
        if (isDirect()) return false; // doğrudan link önceliklidir
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        // A plain substring test, so these may appear anywhere in the URL, not only as query keys.
        return u.contains("kaynak=") || u.contains("dizi=");
    }

    /**
     * Yetişkin/+18 içerik mi? Grup veya başlık adı "adult"/"xxx"/"18+" vb. içeriyorsa.
     * (İsimden tespit.)
     */
    public boolean isAdult() {
        // A null group or title counts as empty. The title is checked only for "xxx".
        String g = group == null ? "" : group.toLowerCase(Locale.ROOT);
        String t = title == null ? "" : title.toLowerCase(Locale.ROOT);
        return g.contains("adult") || g.contains("xxx") || g.contains("18+") || g.contains("+18")
                || g.contains("yetişkin") || g.contains("erotik") || t.contains("xxx");
    }
}
