/*
 * Runs a full-screen video player that takes its playlist and start position from Session and
 * plays each entry with Media3 ExoPlayer over an OkHttp data source. play() is the single entry
 * point for starting an item: it bumps a token, finds the stream mode through Sniffer (directly or
 * on a background thread), and hands it to startModes(). startModes() builds an ordered list of
 * fallback formats, and launch() prepares the player with the current one. handleError() first
 * retries network failures with growing delays, then moves through the format list, then shows a
 * tappable error. Remote keys, touch gestures, the side channel panel and the controller's
 * next/previous buttons (through ZapPlayer) all funnel into zap() or play(), while one main-thread
 * Handler runs the on-screen text, the sleep timer, the retries and a 5-second progress save.
 */
package com.obrenex.app;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Oynatıcı ekranı.
 * - Uzaktan kumanda: MEDIA_NEXT/PREV, CHANNEL_UP/DOWN ve DPAD yukarı/aşağı = kanal zapı.
 * - Dokunmatik: tek tık kontrol çubuğu, çift tık ±10 sn, dikey kaydırma parlaklık/ses, sol kenardan kaydırma = kanal listesi.
 * - 5 sn'de bir ilerleme kaydeder; canlı yayınlar izleme geçmişine eklenir.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Settings and persistence source: user agent, buffer profile, aspect mode, favourites, resume
     * progress, history and auto-PiP flag.
     */
    private Store store;
    /**
     * Null until setupPlayer() runs and again after onDestroy(), which is why callbacks and key
     * handling check it before use.
     */
    private ExoPlayer exo;
    private PlayerView playerView;
    private View topBar, panel;
    private TextView tvTitle, btnFav, osd, tvError;
    private RecyclerView rvGroups, rvChannels;
    private TextAdapter groupAdapter, chanAdapter;

    private List<Item> list;          // oynatma listesi (Session.playlist)
    private int index;                // o anki index
    /**
     * Entry at index, set only by play(); the favourite star, isLive() and the panel's
     * current-channel highlight all read it.
     */
    private Item cur;
    /**
     * wasPlaying is captured in onStop and read in onStart to resume; inPip mirrors the PiP
     * callback so onStop does not pause a video that is still visible in the PiP window.
     */
    private boolean wasPlaying, inPip;

    /**
     * Bound to the main looper so every posted runnable touches views on the UI thread; onDestroy
     * drops all of its pending work in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so showOsd() can cancel a pending hide before scheduling a new one.
     */
    private final Runnable hideOsd = () -> osd.setVisibility(View.GONE);

    /**
     * Index-aligned with RESIZE_NAMES; resizeIdx points into both and is persisted through
     * store.setAspect().
     */
    private static final int[] RESIZE = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
    private static final String[] RESIZE_NAMES = {"Sığdır", "Genişliğe sığdır", "Yüksekliğe sığdır",
            "Doldur (esnet)", "Yakınlaştır (kırp)"};
    private int resizeIdx;

    /**
     * Order matters here: the window goes edge-to-edge before the layout is set, the
     * empty-playlist check finishes before any player exists, and setupPlayer() must run before
     * play() because play() uses exo.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_player);
        store = Store.get(this);

        // Playlist and start index are read from Session once; later channel changes only move
        // index within this list.
        list = Session.playlist;
        index = Session.index;
        // Finishing here leaves exo null, which onDestroy tolerates.
        if (list == null || list.isEmpty()) { finish(); return; }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerView = findViewById(R.id.playerView);
        topBar = findViewById(R.id.topBar);
        panel = findViewById(R.id.panel);
        tvTitle = findViewById(R.id.tvTitle);
        btnFav = findViewById(R.id.btnFav);
        osd = findViewById(R.id.osd);
        tvError = findViewById(R.id.tvError);
        rvGroups = findViewById(R.id.rvGroups);
        rvChannels = findViewById(R.id.rvChannels);

        setupPlayer();
        setupButtons();
        setupGestures();
        setupPanel();
        hideSystemBars();

        // Back closes the channel panel first if it is open; only a second back leaves the player.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (panel.getVisibility() == View.VISIBLE) closePanel(); else finish();
            }
        });

        play(index);
    }

    // ---------- Oynatıcı ----------

    private void setupPlayer() {
        // Every stream request goes through the shared client from Net and carries the user agent
        // from settings.
        OkHttpDataSource.Factory ds = new OkHttpDataSource.Factory(Net.client(this))
                .setUserAgent(store.userAgent());
        DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(ds);

        // Tamponlama profili
        int[][] prof = {{5000, 15000, 1000, 2000}, {15000, 50000, 2500, 5000}, {30000, 120000, 5000, 8000}};
        // Buffer setting is clamped to 0..2 and values map to min buffer, max buffer, buffer
        // before start and buffer after a rebuffer; for example setting 1 gives 15 s, 50 s, 2.5 s
        // and 5 s, while 7 falls back to profile 2.
        int[] p = prof[Math.max(0, Math.min(2, store.buffer()))];
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(p[0], p[1], p[2], p[3]).build();

        // With decoder fallback on, a renderer whose preferred decoder fails to initialise tries
        // the next available decoder.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        // The 10-second seek steps match the double-tap and DPAD left/right jumps used elsewhere.
        exo = new ExoPlayer.Builder(this, rf).setMediaSourceFactory(msf).setLoadControl(lc)
                .setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000).build();
        exo.setAudioAttributes(AudioAttributes.DEFAULT, true); // = otomatik ses odağı
        // Playback pauses when audio output becomes noisy, for example when headphones are
        // unplugged.
        exo.setHandleAudioBecomingNoisy(true);

        exo.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // Reaching READY clears the error text and resets the network retry counter, so
                // each successful start earns a fresh set of three retries.
                if (s == Player.STATE_READY) { tvError.setVisibility(View.GONE); retries = 0; }
                if (s == Player.STATE_ENDED) onEnded();
            }
            @Override public void onPlayerError(@NonNull PlaybackException e) { handleError(e); }
        });

        // Sonraki/önceki komutlarının kanal zapına dönmesi için.
        playerView.setPlayer(new ZapPlayer(exo));
        // Saved aspect index is clamped to the five modes so a stale or bad value cannot index
        // past RESIZE.
        resizeIdx = Math.max(0, Math.min(RESIZE.length - 1, store.aspect()));
        playerView.setResizeMode(RESIZE[resizeIdx]);

        // Kontrol çubuğu görünürlüğü → topBar'ı da aç/kapa.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) v -> {
            // The title bar is tied to the controller, so both hide together after the 4-second
            // timeout below.
            topBar.setVisibility(v == View.VISIBLE ? View.VISIBLE : View.GONE);
        });
        playerView.setControllerShowTimeoutMs(4000);
    }

    // ---------- Düğmeler ----------

    private void setupButtons() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Favourite toggles in the store and the star is redrawn right away from the stored state.
        btnFav.setOnClickListener(v -> { store.toggleFav(cur); updateFav(); });
        findViewById(R.id.btnAspect).setOnClickListener(v -> {
            // Cycles through the five modes and wraps; from 4 (zoom) the next press goes back to 0
            // (fit).
            resizeIdx = (resizeIdx + 1) % RESIZE.length;
            playerView.setResizeMode(RESIZE[resizeIdx]);
            store.setAspect(resizeIdx);
            showOsd(RESIZE_NAMES[resizeIdx]);
        });
        // Each choice first cancels any pending sleep runnable, so at most one timer is live; mins
        // is index-aligned with opts, and 0 means off.
        findViewById(R.id.btnTimer).setOnClickListener(v -> {
            String[] opts = {"Kapalı", "15 dakika", "30 dakika", "60 dakika", "90 dakika", "120 dakika"};
            new AlertDialog.Builder(this).setTitle("Uyku zamanlayıcısı")
                    .setItems(opts, (d, w) -> {
                        if (sleepRun != null) handler.removeCallbacks(sleepRun);
                        sleepRun = null;
                        int[] mins = {0, 15, 30, 60, 90, 120};
                        if (mins[w] > 0) {
                            sleepRun = () -> { Ui.toast(this, "İyi geceler"); finish(); };
                            // Minutes become milliseconds as a long; 30 minutes, for example, is
                            // 1,800,000 ms.
                            handler.postDelayed(sleepRun, mins[w] * 60000L);
                            showOsd("Uyku: " + opts[w]);
                        } else showOsd("Uyku kapalı");
                    }).show();
        });
        findViewById(R.id.btnPip).setOnClickListener(v -> enterPip());
        findViewById(R.id.btnList).setOnClickListener(v -> openPanel());
        // Tapping the error restarts the whole pipeline for the same item: new token, fresh
        // retries and a new sniff.
        tvError.setOnClickListener(v -> play(index)); // yeniden dene
    }

    /**
     * Pending sleep-timer action, or null when no timer is set.
     */
    private Runnable sleepRun;

    // ---------- Dokunmatik etkileşimler ----------

    private float volAcc;
    /**
     * Set once a drag turns out vertical and cleared on finger up or cancel, so later sideways
     * wobble in the same drag still adjusts.
     */
    private boolean adjusting;
    private void setupGestures() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is required for the detector to keep reporting the rest of
            // the gesture.
            @Override public boolean onDown(MotionEvent e) { return true; }
            // Fires only after the double-tap window expires; an open panel is closed instead of
            // toggling the controller.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (panel.getVisibility() == View.VISIBLE) { closePanel(); return true; }
                if (playerView.isControllerFullyVisible()) playerView.hideController();
                else playerView.showController();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Live streams ignore double-tap seeking but still consume the tap.
                if (isLive()) return true;
                boolean right = e.getX() > playerView.getWidth() / 2f;
                long pos = exo.getCurrentPosition() + (right ? 10000 : -10000);
                // Backward seeks are clamped at 0, so a double tap on the left at 4 s goes to the
                // start.
                exo.seekTo(Math.max(0, pos));
                showOsd(right ? "+10 sn" : "−10 sn");
                return true;
            }
            // dy is previous y minus current y, so dragging up is positive and raises the value; a
            // drag over 80% of the view height moves the full range. Example: height 1000 and dy
            // 40 give frac 0.05, so brightness goes from 0.50 to 0.55, and with max volume 15 the
            // volume rises by 0.75 steps.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The detector can report a null start event; without it the left/right side
                // cannot be decided, so the scroll is ignored.
                if (e1 == null) return false;
                if (!adjusting && Math.abs(dy) < Math.abs(dx)) return false; // yatay hareket yok sayılır
                if (!adjusting) { adjusting = true; volAcc = am.getStreamVolume(AudioManager.STREAM_MUSIC); }
                float h = playerView.getHeight();
                float frac = dy / (h * 0.8f);
                boolean left = e1.getX() < playerView.getWidth() / 2f;
                if (left) {
                    Window w = getWindow();
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // A negative window brightness means the window follows the system setting, so
                    // adjustment starts from 0.5; the floor of 0.02 keeps the screen from going
                    // fully dark.
                    float bright = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
                    bright = Math.max(0.02f, Math.min(1f, bright + frac));
                    lp.screenBrightness = bright; w.setAttributes(lp);
                    showOsd("Parlaklık " + Math.round(bright * 100) + "%");
                } else {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volAcc = Math.max(0, Math.min(max, volAcc + frac * max));
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volAcc), 0);
                    // Shown as a percentage of the maximum; 7.5 of 15 displays 50%.
                    showOsd("Ses " + Math.round(volAcc * 100 / max) + "%");
                }
                return true;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Opens the panel only for a fast, mostly horizontal rightward fling that starts
                // within 48 dp of the left edge.
                if (e1 != null && e1.getX() < Ui.dp(PlayerActivity.this, 48) && vx > 800
                        && Math.abs(vx) > Math.abs(vy)) { openPanel(); return true; }
                return false;
            }
        });
        // Consuming every event keeps PlayerView's own touch handling from running, so showing and
        // hiding the controller depends entirely on the tap logic above.
        playerView.setOnTouchListener((v, ev) -> {
            gd.onTouchEvent(ev);
            int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) adjusting = false;
            return true;
        });
    }

    // ---------- Panel (kanal listesi) ----------

    private void setupPanel() {
        groupAdapter = new TextAdapter(pos -> selectGroup(groupNames.get(pos)));
        chanAdapter = new TextAdapter(pos -> {
            // The shown item is mapped back to its position in the full playlist, so zapping
            // afterwards continues from that channel; an item not found there is ignored.
            Item it = chanShown.get(pos);
            int at = list.indexOf(it);
            if (at >= 0) { play(at); closePanel(); }
        });
        rvGroups.setLayoutManager(new LinearLayoutManager(this));
        rvGroups.setAdapter(groupAdapter);
        rvChannels.setLayoutManager(new LinearLayoutManager(this));
        rvChannels.setAdapter(chanAdapter);
    }

    /**
     * Live is true when the playlist marks the item live or the player reports a live stream;
     * false before the first item is set.
     */
    private boolean isLive() { return cur != null && ("live".equals(cur.type) || exo.isCurrentMediaItemLive()); }

    // ---------- Zap (kanal geçişi) ----------

    private void zap(int delta) {
        // Wraps at both ends; with 5 items, +1 from index 4 goes to 0 and -1 from 0 goes to 4.
        int n = list.size();
        int ni = index + delta;
        if (ni < 0) ni = n - 1;
        if (ni >= n) ni = 0;
        play(ni);
    }

    /**
     * token rises on every play() and is captured by async sniff results and delayed retries,
     * which do nothing if it has changed; retries counts network retries for the current item.
     */
    private int token, retries;
    /**
     * URL actually played, as returned by sniffing, which may differ from cur.url.
     */
    private String playUrl;
    /**
     * Ordered formats to try for playUrl; attempt indexes the one launch() uses.
     */
    private List<String> modes = new ArrayList<>();
    private int attempt;
    /**
     * Start offset for the current item in ms, or 0 to use the player's default position.
     */
    private long resumePos;

    /**
     * Resets all per-item state (token, retries, title, star, error) before stopping the old
     * stream, so nothing from the previous item survives into the new one.
     */
    private void play(int i) {
        index = i;
        cur = list.get(i);
        token++;
        final int tok = token;
        retries = 0;
        tvTitle.setText(cur.title);
        updateFav();
        tvError.setVisibility(View.GONE);
        exo.stop();
        showOsd(cur.title);

        resumePos = 0L;
        if (!"live".equals(cur.type)) {
            Store.Progress p = store.progress(cur.url);
            // Resumes only when a saved record has a known duration and the position is past 10 s;
            // otherwise playback starts from the beginning.
            if (p != null && p.dur > 0 && p.pos > 10000) { resumePos = p.pos; Ui.toast(this, "Kaldığı yerden devam ediliyor"); }
        } else store.saveProgress(cur, 0, 0); // izleme geçmişine ekle

        // A quick hint from the URL skips the network sniff and starts on the main thread at once.
        String hinted = Sniffer.hint(cur.url);
        if (hinted != null) { startModes(hinted, cur.url, tok); return; }
        String u = cur.url;
        new Thread(() -> {
            Sniffer.Result r = Sniffer.sniff(getApplicationContext(), u);
            // Sniffing runs off the main thread; the result is posted back and dropped if another
            // play() started in the meantime or the player was released.
            handler.post(() -> { if (tok == token && exo != null) startModes(r.mode, r.url, tok); });
        }).start();
    }

    private void startModes(String startMode, String url, int tok) {
        // Drops stale requests whose play() was superseded.
        if (tok != token) return;
        modes = new ArrayList<>();
        modes.add(startMode);
        // The detected mode goes first and the rest follow in a fixed order; "dash" gives [dash,
        // hls, prog], and an unrecognised mode gives four entries.
        for (String m : new String[]{"hls", "prog", "dash"}) if (!modes.contains(m)) modes.add(m);
        attempt = 0;
        playUrl = url;
        launch();
    }

    private void launch() {
        String mode = modes.get(attempt);
        MediaItem.Builder mb = new MediaItem.Builder().setUri(playUrl);
        // Only HLS and DASH force a MIME type; "prog" and any other mode leave it unset so the
        // media source factory infers the format from the URI.
        if (mode.equals("hls")) mb.setMimeType("application/x-mpegURL");
        else if (mode.equals("dash")) mb.setMimeType("application/dash+xml");
        // C.TIME_UNSET asks the player for its default start position, which for live streams is
        // the live edge.
        exo.setMediaItem(mb.build(), resumePos > 0 ? resumePos : C.TIME_UNSET);
        exo.prepare();
        exo.setPlayWhenReady(true);
    }

    private void handleError(@NonNull PlaybackException e) {
        // Canlı pencerenin gerisinde kalındı: varsayılan konuma dönüp yeniden hazırla.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            exo.seekToDefaultPosition(); exo.prepare(); return;
        }
        // Only connection failures and timeouts count as network errors worth retrying in the same
        // format.
        boolean network = e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        final int tok = token;
        // Retries relaunch the same mode after 2 s, 4 s, then 6 s; a changed token drops a retry
        // that arrives after the user zapped away.
        if (network && retries < 3) {
            retries++;
            showOsd("Yeniden bağlanıyor… (" + retries + ")");
            handler.postDelayed(() -> { if (tok == token) launch(); }, 2000L * retries);
            return;
        }
        // Once network retries are used up or the error is of another kind, the next format is
        // tried; retries are not reset here, so they are shared across formats until playback
        // reaches READY.
        if (attempt + 1 < modes.size()) { attempt++; launch(); return; }
        tvError.setText("Oynatılamadı\n(" + e.getErrorCodeName() + ")\n\nTekrar denemek için dokun / OK");
        tvError.setVisibility(View.VISIBLE);
        // Focusing the error text makes OK activate its click listener, and while it is visible
        // dispatchKeyEvent leaves DPAD keys to normal focus handling.
        tvError.requestFocus();
    }

    private void onEnded() {
        if (isLive()) { play(index); return; } // canlı yayın bitmez — yeniden bağlan
        // A finished on-demand item leaves the history, then the next entry plays if one exists;
        // the last item simply stops.
        store.removeHistory(cur.url);
        if (index + 1 < list.size()) { Ui.toast(this, "Sıradaki: " + list.get(index + 1).title); play(index + 1); }
    }

    private void updateFav() { boolean f = store.isFav(cur.url); btnFav.setText(f ? "★" : "☆"); }

    /**
     * Saves only on-demand items with a known positive duration, so the resume check in play()
     * never sees live or unknown-length records from here.
     */
    private void saveProgress() {
        if (cur == null || exo == null) return;
        if ("live".equals(cur.type) || exo.isCurrentMediaItemLive()) return;
        long d = exo.getDuration();
        if (d == C.TIME_UNSET || d <= 0) return;
        store.saveProgress(cur, exo.getCurrentPosition(), d);
    }

    // ---------- Panel ----------

    private LinkedHashMap<String, List<Item>> groupMap = new LinkedHashMap<>();
    private List<String> groupNames = new ArrayList<>();
    private List<Item> chanShown = new ArrayList<>();
    private String selGroup;

    private void buildGroups() {
        groupMap = new LinkedHashMap<>();
        List<Item> favs = new ArrayList<>();
        for (Item i : list) if (store.isFav(i.url)) favs.add(i);
        if (!favs.isEmpty()) groupMap.put("★ Favoriler", favs);
        groupMap.put("Tümü", list);
        for (Item i : list) {
            // Items with a null or empty group are collected under "Diğer".
            String g = (i.group == null || i.group.isEmpty()) ? "Diğer" : i.group;
            List<Item> l = groupMap.get(g);
            if (l == null) { l = new ArrayList<>(); groupMap.put(g, l); }
            l.add(i);
        }
        groupNames = new ArrayList<>(groupMap.keySet());
    }

    private void openPanel() {
        buildGroups();
        // Opens on the current item's group if it has one, otherwise on the all-channels list.
        selGroup = (cur.group != null && !cur.group.isEmpty() && groupMap.containsKey(cur.group)) ? cur.group : "Tümü";
        playerView.hideController();
        panel.setVisibility(View.VISIBLE);
        groupAdapter.set(groupNames, groupNames.indexOf(selGroup));
        rvGroups.scrollToPosition(Math.max(0, groupNames.indexOf(selGroup)));
        showChannels(true);
    }

    private void selectGroup(String g) {
        selGroup = g;
        groupAdapter.select(groupNames.indexOf(g));
        showChannels(false);
    }

    /**
     * The current item is matched by reference, so sel stays -1 when it is not in the chosen group
     * and nothing is highlighted.
     */
    private void showChannels(boolean focus) {
        chanShown = groupMap.get(selGroup);
        List<String> titles = new ArrayList<>();
        int sel = -1;
        for (int i = 0; i < chanShown.size(); i++) {
            Item it = chanShown.get(i);
            titles.add(it.title);
            if (it == cur) sel = i;
        }
        chanAdapter.set(titles, sel);
        if (sel >= 0) rvChannels.scrollToPosition(sel);
        if (focus) {
            // Posted so the row exists after layout; focus falls on the current channel, or the
            // first row, or the list itself when no holder is ready.
            final int s = Math.max(sel, 0);
            rvChannels.post(() -> {
                RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(s);
                if (vh != null) vh.itemView.requestFocus(); else rvChannels.requestFocus();
            });
        }
    }

    /**
     * Focus returns to the player so DPAD keys reach dispatchKeyEvent's zap and seek handling
     * again.
     */
    private void closePanel() { panel.setVisibility(View.GONE); playerView.requestFocus(); }

    // ---------- Yardımcılar ----------

    private void showOsd(String s) {
        // Each call restarts the 1.5-second hide timer, so rapid updates such as volume drags keep
        // the text visible.
        osd.setText(s);
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 1500);
    }

    private void hideSystemBars() {
        // Bars are hidden and can be shown briefly by swiping; onWindowFocusChanged hides them
        // again after dialogs or PiP.
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void enterPip() {
        // PiP needs API 26 or later and the device feature; the window opens at 16:9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9)).build());
        } else Ui.toast(this, "Bu cihaz PiP desteklemiyor");
    }

    @Override public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        // The controller is disabled in PiP and the top bar and panel are hidden so only the video
        // shows.
        inPip = inPictureInPictureMode;
        playerView.setUseController(!inPictureInPictureMode);
        if (inPictureInPictureMode) { topBar.setVisibility(View.GONE); panel.setVisibility(View.GONE); }
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Auto-PiP on leaving the app applies only when the setting is on and playback is actually
        // running.
        if (store.autoPip() && exo != null && exo.isPlaying()) enterPip();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemBars(); }

    /**
     * Only key-down events are handled; channel and play/pause keys always work, DPAD keys only
     * when nothing else is on screen, and everything else falls through so normal focus navigation
     * works.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN && exo != null && cur != null) {
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_MEDIA_NEXT) { zap(1); return true; }
            if (k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { zap(-1); return true; }
            if (k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { exo.setPlayWhenReady(!exo.getPlayWhenReady()); return true; }

            // Panel, kontrol çubuğu ve hata metni kapalıyken DPAD doğrudan oynatıcıyı yönetir.
            boolean none = panel.getVisibility() != View.VISIBLE && !playerView.isControllerFullyVisible()
                    && tvError.getVisibility() != View.VISIBLE;
            if (none) {
                boolean live = isLive();
                switch (k) {
                    // Up goes to the previous entry and down to the next; on live streams left
                    // opens the channel list, while on-demand items seek 10 s.
                    case KeyEvent.KEYCODE_DPAD_UP: zap(-1); return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN: zap(1); return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (live) openPanel();
                        else { exo.seekTo(Math.max(0, exo.getCurrentPosition() - 10000)); showOsd("−10 sn"); }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (live) playerView.showController();
                        else { exo.seekTo(exo.getCurrentPosition() + 10000); showOsd("+10 sn"); }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (live) openPanel(); else playerView.showController();
                        return true;
                }
            }
        }
        return super.dispatchKeyEvent(e);
    }

    // ---------- Yaşam döngüsü ----------

    @Override protected void onStart() { super.onStart(); if (exo != null && wasPlaying) exo.play(); handler.post(tick); }
    /**
     * Paired with onStart, which resumes playback when wasPlaying is set and restarts the progress
     * tick that is stopped here.
     */
    @Override protected void onStop() {
        super.onStop();
        handler.removeCallbacks(tick);
        // Progress is saved and playWhenReady remembered before pausing; in PiP playback continues
        // because the video stays visible.
        if (exo != null) { saveProgress(); wasPlaying = exo.getPlayWhenReady(); if (!inPip) exo.pause(); }
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears the progress tick, sleep timer, pending retries and OSD hide in one call.
        handler.removeCallbacksAndMessages(null);
        // Setting exo to null makes a late sniff result, posted from the background thread after
        // destroy, get dropped by its null check.
        if (exo != null) { saveProgress(); exo.release(); exo = null; }
    }

    private final Runnable tick = new Runnable() {
        // Saves progress every 5 s while the activity is started, rescheduling itself each time.
        @Override public void run() { saveProgress(); handler.postDelayed(this, 5000); }
    };

    /** Sonraki/önceki komutlarını kanal değişimine bağlayan kapsayıcı player. */
    private class ZapPlayer extends ForwardingPlayer {
        ZapPlayer(Player p) { super(p); }
        /**
         * The four next/previous commands that this wrapper turns into channel changes.
         */
        private boolean zapCmd(int c) {
            return c == Player.COMMAND_SEEK_TO_NEXT || c == Player.COMMAND_SEEK_TO_PREVIOUS
                    || c == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM || c == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM;
        }
        /**
         * Next/previous are always advertised, even for a single media item, so the controller
         * shows and enables those buttons.
         */
        @Override public Player.Commands getAvailableCommands() {
            return super.getAvailableCommands().buildUpon()
                    .addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
                            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build();
        }
        @Override public boolean isCommandAvailable(int c) { return zapCmd(c) || super.isCommandAvailable(c); }
        /**
         * Controller buttons land here: next zaps forward one channel and previous zaps back one,
         * never seeking within the current item.
         */
        @Override public void seekToNext() { zap(1); }
        @Override public void seekToPrevious() { zap(-1); }
        @Override public void seekToNextMediaItem() { zap(1); }
        @Override public void seekToPreviousMediaItem() { zap(-1); }
    }
}
