/*
 * Drives the settings screen of MainActivity and checks the store and the live tab's rows. Tests
 * cover adding, disabling and deleting a source, refusing an empty link, picking a file through
 * the document picker, a PIN that guards the "XXX" group, and the stored playback options. The add
 * helper fills the name and URL fields and clicks the add button.
 */
package com.obrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;


public class SettingsTest extends AppTest {
    private void add(MainActivity a, String name, String url) {
        ((EditText) a.findViewById(R.id.srcName)).setText(name);
        ((EditText) a.findViewById(R.id.srcUrl)).setText(url);
        a.findViewById(R.id.btnAdd).performClick();
    }

    @Test public void addedLinkLoadsAndCanBeSwitchedOff() throws Exception {
        MainActivity a = main(R.id.nav_settings);
        // No type button is clicked, so the source is stored under the live type, and the live tab
        // then shows its one group.
        add(a, "Yerel", serve("/l.m3u", m3u("Haber", 1, "h")));
        assertEquals("Yerel", store().sources(Types.LIVE).get(0).name);
        tab(a, R.id.nav_live);
        assertEquals(Arrays.asList("Haber"), rows(a));

        tab(a, R.id.nav_settings);
        // Unchecking the source's checkbox switches it off, leaving the live tab empty with an
        // add-source button that leads back to settings.
        find(a.findViewById(R.id.srcList), android.widget.CheckBox.class).performClick();
        tab(a, R.id.nav_live);
        assertEquals("Kaynak ekle", text(a, R.id.emptyBtn));
        a.findViewById(R.id.emptyBtn).performClick();
        idle();
        assertTrue(a.findViewById(R.id.srcList) != null);
        // Delete removes the source from the store outright, not just switching it off.
        a.findViewById(R.id.srcDel).performClick();
        assertTrue(store().sources(Types.LIVE).isEmpty());
    }

    @Test public void emptyLinkIsRefused() throws Exception {
        MainActivity a = main(R.id.nav_settings);
        ((android.widget.RadioButton) a.findViewById(R.id.typeMovie)).performClick();
        // A link of a single space counts as empty, so it is refused and nothing is stored under
        // the movie type.
        add(a, "Boş", " ");
        assertEquals("Bağlantı boş olamaz", ShadowToast.getTextOfLatestToast());
        assertTrue(store().sources(Types.MOVIE).isEmpty());
    }

    @Test public void pickedFileBecomesSource() throws Exception {
        File f = File.createTempFile("secilen", ".m3u");
        Files.write(f.toPath(), m3u("Dosya", 1, "d").getBytes(StandardCharsets.UTF_8));
        MainActivity a = main(R.id.nav_settings);
        a.findViewById(R.id.btnFile).performClick();
        // The file button starts an ACTION_OPEN_DOCUMENT request. Returning a file URI as its
        // result stores that URI as a live source, whose list the live tab then loads.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals(Uri.fromFile(f).toString(), store().sources(Types.LIVE).get(0).url);
        tab(a, R.id.nav_live);
        assertEquals(Arrays.asList("Dosya"), rows(a));
    }

    @Test public void pinAsksForAdultItems() throws Exception {
        sources(Types.LIVE, serve("/l.m3u", m3u("XXX", 1, "x")));
        MainActivity a = main(R.id.nav_settings);
        ((EditText) a.findViewById(R.id.pin)).setText("1234");
        a.findViewById(R.id.btnPin).performClick();
        // Saving a four-digit PIN switches the lock state on.
        assertEquals("Ebeveyn kilidi: açık", text(a, R.id.pinState));
        tab(a, R.id.nav_live);
        // The wrong PIN is tried first: a toast rejects it and nothing is started. The right PIN
        // then opens the player, which is checked after the loop.
        for (String pin : new String[]{"0000", "1234"}) {
            cards(row(a, "XXX")).getChildAt(0).performClick();
            androidx.appcompat.app.AlertDialog d = dialog();
            find(d.getWindow().getDecorView(), EditText.class).setText(pin);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            if (pin.equals("0000")) {
                assertEquals("Yanlış PIN", ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(a).getNextStartedActivity());
            }
        }
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void playbackSettingsAreStoredAndUserAgentSent() throws Exception {
        MainActivity a = main(R.id.nav_settings);
        // The source is added after the screen is built. The first request the server takes is
        // expected to carry the user agent saved through btnUa.
        sources(Types.LIVE, serve("/l.m3u", m3u("Haber", 1, "h")));
        ((EditText) a.findViewById(R.id.ua)).setText("Ayar/2");
        a.findViewById(R.id.btnUa).performClick();
        // The insecure, buffer and auto-PiP controls each write to the store on click; auto-PiP
        // reads false after one click, so it starts on.
        a.findViewById(R.id.insecure).performClick();
        a.findViewById(R.id.buf2).performClick();
        a.findViewById(R.id.autoPip).performClick();
        assertTrue(store().insecure());
        assertEquals(2, store().buffer());
        assertFalse(store().autoPip());
        tab(a, R.id.nav_live);
        assertEquals(Arrays.asList("Haber"), rows(a));
        assertEquals("Ayar/2", server.takeRequest().getHeader("User-Agent"));
    }
}
