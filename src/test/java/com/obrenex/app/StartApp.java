/*
 * Starts MainActivity under Robolectric and prints what the first screen shows: the header title,
 * the title of each row in the list, and the empty-state text with its button label when that box
 * is visible. It makes no assertions.
 */
package com.obrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Uygulamayı başlatır (Robolectric, Android yerine) ve ekranda görüneni yazar: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View box = a.findViewById(R.id.emptyBox);
        RecyclerView rv = a.findViewById(R.id.rv);
        // Polls up to 300 times, 50 ms apart (about 15 s), until the empty box is visible or the
        // list adapter has items, idling the main looper each time so asynchronous loading can
        // finish.
        for (int i = 0; i < 300 && box.getVisibility() != View.VISIBLE && (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + ((TextView) a.findViewById(R.id.title)).getText());
        // Only laid-out children are printed, and rows without a rowTitle view are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.rowTitle);
            if (t != null) System.out.println("- " + t.getText());
        }
        if (box.getVisibility() == View.VISIBLE)
            System.out.println(((TextView) a.findViewById(R.id.emptyText)).getText() + " [" + ((TextView) a.findViewById(R.id.emptyBtn)).getText() + "]");
    }
}
