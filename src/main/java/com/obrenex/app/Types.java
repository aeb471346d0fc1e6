/*
 * String keys for the media types used in source keys and item types, with a Turkish label for
 * each.
 */
package com.obrenex.app;

/** Medya türleri ve Türkçe etiketleri. */
public final class Types {
    public static final String LIVE = "live";
    public static final String MOVIE = "movie";
    public static final String SERIES = "series";
    public static final String FAV = "fav";

    private Types() {}

    public static String label(String type) {
        // Any unknown value, including FAV, gets the "Listem" label; a null type throws
        // NullPointerException in the string switch.
        switch (type) {
            case LIVE: return "Canlı TV";
            case MOVIE: return "Filmler";
            case SERIES: return "Diziler";
            default: return "Listem";
        }
    }
}
