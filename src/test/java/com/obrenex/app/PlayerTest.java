/*
 * Drives PlayerActivity under Robolectric against a mock HTTP server. Each test fills
 * Session.playlist and starts the activity through play. It then acts through key events, clicks,
 * touch drags or direct Player calls, and checks the title, error and OSD views, the stored
 * favourites and progress, and the player's current media item. The ctl field holds the latest
 * controller, so a test can pause, stop and destroy one activity and start another to see what
 * state survives. Loading is asynchronous, so media and until wait before values are read.
 */
package com.obrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class PlayerTest extends AppTest {
    /**
     * Controller of the activity most recently started by play; each call replaces it, and tests
     * tear down the old activity through it before starting another.
     */
    private ActivityController<PlayerActivity> ctl;

    /**
     * The title is the path without its leading slash, so "/a.m3u8" gives "a.m3u8", which is what
     * tests later read back from tvTitle.
     */
    private Item item(String path, String type, String group) { return item(path.substring(1), path, type, group); }

    /**
     * Playlist and index are set before setup, so the new activity starts on the first item; idle
     * then runs the main-looper work queued during setup.
     */
    private PlayerActivity play(Item... items) {
        Session.playlist = new ArrayList<>(List.of(items));
        Session.index = 0;
        ctl = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle();
        return ctl.get();
    }

    private static Player player(PlayerActivity p) { return ((PlayerView) p.findViewById(R.id.playerView)).getPlayer(); }

    /**
     * Waits until the player has a current media item before reading its local configuration (URI
     * and MIME type); a null mimeType there means none was set.
     */
    private static MediaItem.LocalConfiguration media(PlayerActivity p) throws InterruptedException {
        until(() -> player(p).getCurrentMediaItem() != null);
        return player(p).getCurrentMediaItem().localConfiguration;
    }

    /**
     * Six 10-second segments make a 60000 ms VOD playlist whose segment requests never get an
     * answer, so the player knows the duration but has no segment data, and the position stays
     * wherever a test seeks.
     */
    private Item vod() {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 6; i++) {
            b.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
            routes.put("/seg" + i + ".ts", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        }
        serve("/v.m3u8", b + "#EXT-X-ENDLIST\n");
        return item("/v.m3u8", Types.MOVIE, "");
    }

    /** Dört adımda sürükleme; aynı noktada kalırsa dokunma olur. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            // Step 0 is DOWN, step 4 is UP and steps 1 to 3 are MOVE, each a quarter further
            // along; a drag from y 3000 to 2000 passes 3000, 2750, 2500, 2250, 2000.
            int act = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, act, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        // Several idle passes let callbacks posted by gesture handling run before the caller
        // asserts.
        idle(); idle(); idle();
    }

    /**
     * Only an ACTION_DOWN event is dispatched, with no matching UP, and idle then lets the
     * resulting work finish.
     */
    private static void key(PlayerActivity p, int code) { p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); idle(); }

    @Test public void triesModesInTurnThenShowsRetryableError() throws Exception {
        // The first item is expected to fail, and its HLS extension gives it the HLS MIME type.
        PlayerActivity p = play(item("/a.m3u8", Types.MOVIE, "G"), item("/b.mpd", Types.MOVIE, "G"), item("/c.mp4", Types.MOVIE, "G"));
        assertEquals("application/x-mpegURL", media(p).mimeType);
        until(() -> shown(p, R.id.tvError));
        assertTrue(text(p, R.id.tvError).startsWith("Oynatılamadı"));
        // The failing URL is requested at least three times before the error appears, and the
        // count is kept so the retry can be compared with it.
        int tried = hits("/a.m3u8");
        assertTrue(tried >= 3);
        // Clicking the error hides it and starts over; reaching twice the earlier request count
        // with the error shown again means the retry made as many attempts again.
        p.findViewById(R.id.tvError).performClick();
        assertFalse(shown(p, R.id.tvError));
        until(() -> hits("/a.m3u8") >= 2 * tried && shown(p, R.id.tvError));
        // Channel up moves one item on: the .mpd gets the DASH MIME type, while the .mp4 gets none
        // and keeps its server URL unchanged.
        key(p, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("application/dash+xml", media(p).mimeType);
        key(p, KeyEvent.KEYCODE_CHANNEL_UP);
        assertNull(media(p).mimeType);
        assertEquals(server.url("/c.mp4").toString(), media(p).uri.toString());
    }

    @Test public void sniffsLinksWithoutExtension() throws Exception {
        // hls is the served URL of a minimal HLS playlist. /bare returns that URL as its body, and
        // /page embeds it in a script with slashes escaped as \/ after an xmlns attribute holding
        // another server URL. Both extension-less links must resolve to the HLS URL.
        String hls = serve("/r.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        serve("/bare", hls);
        routes.put("/page", new MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<html xmlns=\"" + server.url("/ns") + "\"><script>var u = \"" + hls.replace("/", "\\/") + "\";</script></html>"));
        PlayerActivity p = play(item("/bare", Types.LIVE, ""), item("/page", Types.LIVE, ""));
        // A request to the resolved playlist shows that sniffing finished and playback went on to
        // the real stream.
        until(() -> player(p).getCurrentMediaItem() != null && hits("/r.m3u8") > 0);
        assertEquals(hls, media(p).uri.toString());
        assertEquals("application/x-mpegURL", media(p).mimeType);
        key(p, KeyEvent.KEYCODE_MEDIA_NEXT);
        until(() -> player(p).getCurrentMediaItem() != null && hits("/page") > 0);
        assertEquals(hls, media(p).uri.toString());
        assertEquals("application/x-mpegURL", media(p).mimeType);
        // Koklama sürerken kapatılan oynatıcı, geç gelen sonuçla çökmemeli.
        routes.put("/slow", new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS).setBody("x"));
        play(item("/slow", Types.LIVE, ""));
        ctl.pause().stop().destroy();
        until(() -> hits("/slow") > 0);
        // Sleeping past the 300 ms header delay and then idling delivers the late sniff result
        // after destroy; the test passes only if handling it throws nothing.
        Thread.sleep(600);
        idle();
    }

    @Test public void keysAndControllerZapWithWrap() throws Exception {
        PlayerActivity p = play(item("/0.m3u8", Types.LIVE, ""), item("/1.m3u8", Types.LIVE, ""), item("/2.m3u8", Types.LIVE, ""));
        // Each pair is a key and the index expected after it. Starting at 0: up goes to 1, next to
        // 2, up wraps to 0, down wraps to 2, and previous goes to 1.
        int[][] steps = {{KeyEvent.KEYCODE_CHANNEL_UP, 1}, {KeyEvent.KEYCODE_MEDIA_NEXT, 2}, {KeyEvent.KEYCODE_CHANNEL_UP, 0},
                {KeyEvent.KEYCODE_CHANNEL_DOWN, 2}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1}};
        for (int[] s : steps) {
            key(p, s[0]);
            assertEquals(s[1] + ".m3u8", text(p, R.id.tvTitle));
        }
        // The player's own seekToNext and seekToPrevious switch items in the same way, from 1 to 2
        // and back to 1.
        player(p).seekToNext();
        assertEquals("2.m3u8", text(p, R.id.tvTitle));
        player(p).seekToPrevious();
        assertEquals("1.m3u8", text(p, R.id.tvTitle));
        ((PlayerView) p.findViewById(R.id.playerView)).hideController();
        // With the controller hidden, D-pad up moves to the previous item (1 to 0) and D-pad down
        // to the next (0 to 1), the reverse of channel up and down.
        key(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("0.m3u8", text(p, R.id.tvTitle));
        ((PlayerView) p.findViewById(R.id.playerView)).hideController();
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("1.m3u8", text(p, R.id.tvTitle));
        // Play/pause flips playWhenReady from whatever it was, so the test reads it first.
        boolean ready = player(p).getPlayWhenReady();
        key(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(!ready, player(p).getPlayWhenReady());
        // Seek-to-next must be reported available on a playlist of live items.
        assertTrue(player(p).isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));
        // Canlı yayınlar izleme geçmişine girer.
        assertEquals(3, store().recent("fav", false).size());
    }

    @Test public void panelPicksChannelAndBackClosesItFirst() throws Exception {
        Item a = item("/a.m3u8", Types.LIVE, "Haber"), b = item("/b.m3u8", Types.LIVE, "Spor");
        store().toggleFav(b);
        PlayerActivity p = play(a, b);
        ((PlayerView) p.findViewById(R.id.playerView)).hideController();
        // With the controller hidden, D-pad left opens the channel panel.
        key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(shown(p, R.id.panel));
        RecyclerView groups = p.findViewById(R.id.rvGroups), chans = p.findViewById(R.id.rvChannels);
        List<String> names = new ArrayList<>();
        // Group names come from the laid-out rows. The favourites entry and "Tümü" come first,
        // followed by the item groups in playlist order.
        for (int i = 0; i < groups.getChildCount(); i++) names.add(((TextView) groups.getChildAt(i)).getText().toString());
        assertEquals(List.of("★ Favoriler", "Tümü", "Haber", "Spor"), names);
        // Child 3 is "Spor", whose only channel is b, so clicking the first channel row switches
        // to b and closes the panel.
        groups.getChildAt(3).performClick();
        idle();
        chans.getChildAt(0).performClick();
        idle();
        assertEquals("b.m3u8", text(p, R.id.tvTitle));
        assertFalse(shown(p, R.id.panel));
        // btnList reopens the panel. The first back press only closes it, and the second finishes
        // the activity.
        p.findViewById(R.id.btnList).performClick();
        p.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(shown(p, R.id.panel));
        assertFalse(p.isFinishing());
        p.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test public void starAspectTimerAndPip() throws Exception {
        PlayerActivity p = play(item("/a.mp4", Types.MOVIE, ""));
        // The star toggles a favourite keyed by the item's full server URL, and its text flips
        // between filled and empty star.
        p.findViewById(R.id.btnFav).performClick();
        assertTrue(store().isFav(server.url("/a.mp4").toString()));
        assertEquals("★", text(p, R.id.btnFav));
        p.findViewById(R.id.btnFav).performClick();
        assertEquals("☆", text(p, R.id.btnFav));
        p.findViewById(R.id.btnAspect).performClick();
        // Either entering picture-in-picture or the unsupported-device toast passes, since PiP
        // support depends on the environment.
        p.findViewById(R.id.btnPip).performClick();
        assertTrue(p.isInPictureInPictureMode() || "Bu cihaz PiP desteklemiyor".equals(ShadowToast.getTextOfLatestToast()));
        p.findViewById(R.id.btnTimer).performClick();
        // Picks the second sleep-timer option. The two idles show it finishes the activity at 15
        // minutes: not after 14, but after one more.
        dialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(p.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(p.isFinishing());
        ctl.pause().stop().destroy();
        PlayerActivity q = play(item("/a.mp4", Types.MOVIE, ""));
        // One click of btnAspect earlier leaves FIXED_WIDTH on a fresh activity, so the resize
        // mode outlives destroy.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, ((PlayerView) q.findViewById(R.id.playerView)).getResizeMode());
    }

    @Test public void savesPositionOnStopAndResumes() throws Exception {
        Item movie = vod();
        PlayerActivity p = play(movie);
        // Duration reaches 60000 ms once the six 10-second segments are parsed.
        until(() -> player(p).getDuration() == 60000);
        player(p).seekTo(25000);
        // Five idle seconds after seeking to 25 s give a timed save the chance to store 25000, and
        // the position cannot move without segment data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(25000, store().progress(movie.url).pos);
        player(p).seekTo(30000);
        // Stopping stores the position at once: 30000 is saved without waiting for the timer.
        ctl.pause().stop();
        assertEquals(30000, store().progress(movie.url).pos);
        ctl.destroy();
        // Replaying the same item shows the resume toast and starts at the saved 30000 ms.
        PlayerActivity q = play(movie);
        assertEquals("Kaldığı yerden devam ediliyor", ShadowToast.getTextOfLatestToast());
        assertEquals(30000, player(q).getCurrentPosition());
    }

    @Test public void endPlaysNextItem() throws Exception {
        int n = 4000;
        // A 44-byte RIFF/WAVE header followed by n 16-bit mono samples at 8000 Hz; 4000 samples
        // are 8000 data bytes, half a second of audio.
        ByteBuffer w = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: RIFF size 36 plus data bytes, fmt chunk size 16, format 1 (PCM), 1
        // channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits, then the data
        // chunk size.
        w.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        routes.put("/end.wav", new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(w.array())));
        Item a = item("/end.wav", Types.MOVIE, "");
        PlayerActivity p = play(a, item("/b.mp4", Types.MOVIE, ""));
        // The clip ends on its own and the title changing to b.mp4 shows the end moved playback to
        // the next item; the finished item keeps no stored progress.
        until(() -> text(p, R.id.tvTitle).equals("b.mp4"));
        assertNull(store().progress(a.url));
    }

    @Test public void networkErrorsAreRetried() throws Exception {
        Item it = item("/x.m3u8", Types.LIVE, "");
        // The URL is replaced with a loopback address on port 1, which the test relies on to fail,
        // so the OSD reports the first reconnect attempt.
        it.url = "http://127.0.0.1:1/x.m3u8";
        PlayerActivity p = play(it);
        until(() -> text(p, R.id.osd).startsWith("Yeniden bağlanıyor… (1)"));
    }

    @Test public void gesturesSeekAdjustAndOpenPanel() throws Exception {
        PlayerActivity p = play(vod());
        PlayerView pv = p.findViewById(R.id.playerView);
        until(() -> player(p).getDuration() == 60000);
        // Two drags that never move are two taps at one point, and together they move the position
        // from 0 to 10000 ms.
        drag(pv, 1000, 500, 1000, 500);
        drag(pv, 1000, 500, 1000, 500);
        assertEquals(10000, player(p).getCurrentPosition());
        // An upward drag at x 100 raises window brightness above 0.5, while the same drag at x
        // 1000 raises music volume, so the x position decides which one changes.
        drag(pv, 100, 3000, 100, 2000);
        assertTrue(p.getWindow().getAttributes().screenBrightness > 0.5f);
        AudioManager am = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        drag(pv, 1000, 3000, 1000, 2000);
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > vol);
        // A mostly horizontal drag starting at the left edge (x 5 to 400) opens the channel panel.
        drag(pv, 5, 500, 400, 510);
        assertTrue(shown(p, R.id.panel));
        // A tap while the panel is shown hides it once 400 ms of looper time have passed.
        drag(pv, 1000, 500, 1000, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(shown(p, R.id.panel));
    }
}
