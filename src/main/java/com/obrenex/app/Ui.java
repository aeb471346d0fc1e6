/*
 * Static helpers: a short toast, and dp-to-pixel conversion rounded to the nearest pixel, for
 * example 8 dp at density 1.5 gives 12 px.
 */
package com.obrenex.app;

import android.content.Context;
import android.widget.Toast;

/** Küçük arayüz yardımcıları. */
public final class Ui {
    private Ui() {}

    public static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }

    /** dp → piksel. */
    public static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
}
