package com.obrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

public class PlayerTest extends AppTest {
    private ActivityController<PlayerActivity> ctl;

    private Item item(String path, String type, String group) {
        Item it = new Item();
        it.title = path.substring(1); it.url = server.url(path).toString(); it.type = type; it.group = group;
        return it;
    }

    private PlayerActivity play(Item... items) {
        Session.playlist = new ArrayList<>(List.of(items));
        Session.index = 0;
        ctl = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle();
        return ctl.get();
    }

    private static Player player(PlayerActivity p) { return ((PlayerView) p.findViewById(R.id.playerView)).getPlayer(); }

    private static MediaItem.LocalConfiguration media(PlayerActivity p) throws InterruptedException {
        until(() -> player(p).getCurrentMediaItem() != null);
        return player(p).getCurrentMediaItem().localConfiguration;
    }

    private static void key(PlayerActivity p, int code) { p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); idle(); }

    @Test public void triesModesInTurnThenShowsRetryableError() throws Exception {
        PlayerActivity p = play(item("/a.m3u8", Types.MOVIE, "G"), item("/b.mpd", Types.MOVIE, "G"), item("/c.mp4", Types.MOVIE, "G"));
        assertEquals("application/x-mpegURL", media(p).mimeType);
        until(() -> shown(p, R.id.tvError));
        assertTrue(text(p, R.id.tvError).startsWith("Oynatılamadı"));
        int tried = hits("/a.m3u8");
        assertTrue(tried >= 3);
        p.findViewById(R.id.tvError).performClick();
        assertFalse(shown(p, R.id.tvError));
        until(() -> hits("/a.m3u8") >= 2 * tried && shown(p, R.id.tvError));
        key(p, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("application/dash+xml", media(p).mimeType);
        key(p, KeyEvent.KEYCODE_CHANNEL_UP);
        assertNull(media(p).mimeType);
        assertEquals(server.url("/c.mp4").toString(), media(p).uri.toString());
    }

    @Test public void sniffsLinksWithoutExtension() throws Exception {
        String hls = serve("/r.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        serve("/bare", hls);
        routes.put("/page", new MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<html><script>var u = \"" + hls.replace("/", "\\/") + "\";</script></html>"));
        PlayerActivity p = play(item("/bare", Types.LIVE, ""), item("/page", Types.LIVE, ""));
        until(() -> player(p).getCurrentMediaItem() != null && hits("/r.m3u8") > 0);
        assertEquals(hls, media(p).uri.toString());
        assertEquals("application/x-mpegURL", media(p).mimeType);
        key(p, KeyEvent.KEYCODE_MEDIA_NEXT);
        until(() -> player(p).getCurrentMediaItem() != null && hits("/page") > 0);
        assertEquals(hls, media(p).uri.toString());
        assertEquals("application/x-mpegURL", media(p).mimeType);
    }

    @Test public void keysAndControllerZapWithWrap() throws Exception {
        PlayerActivity p = play(item("/0.m3u8", Types.LIVE, ""), item("/1.m3u8", Types.LIVE, ""), item("/2.m3u8", Types.LIVE, ""));
        int[][] steps = {{KeyEvent.KEYCODE_CHANNEL_UP, 1}, {KeyEvent.KEYCODE_MEDIA_NEXT, 2}, {KeyEvent.KEYCODE_CHANNEL_UP, 0},
                {KeyEvent.KEYCODE_CHANNEL_DOWN, 2}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1}};
        for (int[] s : steps) {
            key(p, s[0]);
            assertEquals(s[1] + ".m3u8", text(p, R.id.tvTitle));
        }
        player(p).seekToNext();
        assertEquals("2.m3u8", text(p, R.id.tvTitle));
        player(p).seekToPrevious();
        assertEquals("1.m3u8", text(p, R.id.tvTitle));
        boolean ready = player(p).getPlayWhenReady();
        key(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(!ready, player(p).getPlayWhenReady());
        assertTrue(player(p).isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));
        // Canlı yayınlar izleme geçmişine girer.
        assertEquals(3, store().recent("fav", false).size());
    }

    @Test public void panelPicksChannelAndBackClosesItFirst() throws Exception {
        Item a = item("/a.m3u8", Types.LIVE, "Haber"), b = item("/b.m3u8", Types.LIVE, "Spor");
        store().toggleFav(b);
        PlayerActivity p = play(a, b);
        ((PlayerView) p.findViewById(R.id.playerView)).hideController();
        key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(shown(p, R.id.panel));
        RecyclerView groups = p.findViewById(R.id.rvGroups), chans = p.findViewById(R.id.rvChannels);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.getChildCount(); i++) names.add(((TextView) groups.getChildAt(i)).getText().toString());
        assertEquals(List.of("★ Favoriler", "Tümü", "Haber", "Spor"), names);
        groups.getChildAt(3).performClick();
        idle();
        chans.getChildAt(0).performClick();
        idle();
        assertEquals("b.m3u8", text(p, R.id.tvTitle));
        assertFalse(shown(p, R.id.panel));
        p.findViewById(R.id.btnList).performClick();
        p.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(shown(p, R.id.panel));
        assertFalse(p.isFinishing());
        p.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test public void starAspectTimerAndPip() throws Exception {
        PlayerActivity p = play(item("/a.mp4", Types.MOVIE, ""));
        p.findViewById(R.id.btnFav).performClick();
        assertTrue(store().isFav(server.url("/a.mp4").toString()));
        assertEquals("★", text(p, R.id.btnFav));
        p.findViewById(R.id.btnFav).performClick();
        assertEquals("☆", text(p, R.id.btnFav));
        p.findViewById(R.id.btnAspect).performClick();
        p.findViewById(R.id.btnPip).performClick();
        assertTrue(p.isInPictureInPictureMode() || "Bu cihaz PiP desteklemiyor".equals(ShadowToast.getTextOfLatestToast()));
        p.findViewById(R.id.btnTimer).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(p.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(p.isFinishing());
        ctl.pause().stop().destroy();
        PlayerActivity q = play(item("/a.mp4", Types.MOVIE, ""));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, ((PlayerView) q.findViewById(R.id.playerView)).getResizeMode());
    }

    @Test public void savesPositionOnStopAndResumes() throws Exception {
        StringBuilder vod = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 6; i++) vod.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
        serve("/v.m3u8", vod + "#EXT-X-ENDLIST\n");
        for (int i = 0; i < 6; i++) routes.put("/seg" + i + ".ts", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Item movie = item("/v.m3u8", Types.MOVIE, "");
        PlayerActivity p = play(movie);
        until(() -> player(p).getDuration() == 60000);
        player(p).seekTo(25000);
        ctl.pause().stop();
        assertEquals(25000, store().progress(movie.url).pos);
        ctl.destroy();
        PlayerActivity q = play(movie);
        assertEquals("Kaldığı yerden devam ediliyor", ShadowToast.getTextOfLatestToast());
        assertEquals(25000, player(q).getCurrentPosition());
    }
}
