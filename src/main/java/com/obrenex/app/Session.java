package com.obrenex.app;

import java.util.List;

/** Ekranlar arası paylaşılan durum: oynatma listesi ve "tümü" listesi. */
public final class Session {
    public static List<Item> playlist;
    public static int index;
    public static List<Item> listItems;

    private Session() {}
}
