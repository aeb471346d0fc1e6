package com.obrenex.app;

/** Bir içerik kaynağı (M3U/JSON bağlantısı veya dosya); Store içinde Gson ile saklanır. */
public class Source {
    public String id;
    public String name;
    public String url;
    public String type;
    public boolean enabled = true;

    public Source(String id, String name, String url, String type) {
        this.id = id; this.name = name; this.url = url; this.type = type;
    }
}
