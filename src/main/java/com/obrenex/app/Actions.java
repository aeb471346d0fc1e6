/*
 * Static helpers for opening an item, gating adult items behind a PIN, and showing the long-press
 * menu. open wraps the real work in a Runnable, and askPin runs it only after a correct PIN.
 * Folders start ListActivity with intent extras. Playable items are put into a playlist in the
 * static Session fields before PlayerActivity starts. menu reads favourite and history state once,
 * then maps the chosen list position back to an action.
 */
package com.obrenex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/** İçeriğe dokunulunca açma, ebeveyn kilidi ve uzun-basış menüsü. */
public final class Actions {
    private Actions() {}

    /** Öğeyi aç: PIN gerekiyorsa sor, sonra izleyiciyi bir liste bağlamıyla başlat. */
    public static void open(Activity a, Item it, List<Item> ctx) {
        // Kept as a Runnable so it can run at once or later from the PIN dialog's positive button.
        Runnable go = () -> {
            if (it.isFolder()) {
                Intent i = new Intent(a, ListActivity.class);
                i.putExtra("url", it.url);
                i.putExtra("title", it.title);
                i.putExtra("type", it.type);
                a.startActivity(i);
            } else {
                // The playlist holds the context's non-folder items, and idx is the clicked item's
                // position among them, matched by url. For ctx [folder, A, B(clicked), C], play is
                // [A, B, C] and idx is 1.
                List<Item> play = new ArrayList<>();
                int idx = 0;
                if (ctx != null) for (Item x : ctx) {
                    if (x.isFolder()) continue;
                    if (x.url.equals(it.url)) idx = play.size();
                    play.add(x);
                }
                // A null context, or one with only folders, leaves just the clicked item to play.
                if (play.isEmpty()) { play.add(it); idx = 0; }
                // Both Session fields must be set before the activity starts, because the list is
                // not passed as an intent extra.
                Session.playlist = play;
                Session.index = idx;
                a.startActivity(new Intent(a, PlayerActivity.class));
            }
        };
        Store st = Store.get(a);
        // The PIN is asked only when one is stored and the item reports isAdult.
        if (st.pin() != null && it.isAdult()) askPin(a, go);
        else go.run();
    }

    public static void askPin(Activity a, Runnable ok) {
        EditText et = new EditText(a);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et.setHint("PIN");
        new AlertDialog.Builder(a)
            .setTitle("Ebeveyn kilidi")
            .setView(et)
            .setPositiveButton("Aç", (d, w) -> {
                // The typed text must equal the stored PIN exactly; otherwise ok never runs.
                if (et.getText().toString().equals(Store.get(a).pin())) ok.run();
                else Ui.toast(a, "Yanlış PIN");
            })
            .setNegativeButton("İptal", null).show();
    }

    /** Kart/satır için uzun-basış menüsü. */
    public static void menu(Activity a, Item it, Runnable changed) {
        Store st = Store.get(a);
        boolean fav = st.isFav(it.url);
        boolean hasHist = st.progress(it.url) != null;
        List<String> opts = new ArrayList<>();
        opts.add(fav ? "Listemden çıkar" : "Listeme ekle");
        opts.add("Bağlantıyı kopyala");
        if (hasHist) opts.add("Geçmişten kaldır");

        new AlertDialog.Builder(a)
            .setTitle(it.title)
            .setItems(opts.toArray(new String[0]), (d, i) -> {
                // Positions follow insertion order: 0 toggles favourite, 1 copies, and 2 exists
                // only when hasHist was true.
                if (i == 0) st.toggleFav(it);
                else if (i == 1) {
                    ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("url", it.url));
                    Ui.toast(a, "Kopyalandı");
                } else st.removeHistory(it.url);
                // Runs after every choice, copying included, so the caller can refresh.
                if (changed != null) changed.run();
            }).show();
    }
}
