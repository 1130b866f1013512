/*
 * Hosts a full-screen web page as the app's interface and plays video natively beneath it with
 * ExoPlayer, linked through a JavaScript bridge exposed as TPAndroid. The page opens a URL,
 * positions the video rectangle, prepares and controls playback, and polls position, state and
 * track lists. Native code pushes player events, subtitles and key presses back by evaluating
 * JavaScript in the page. All player and view work is posted to the main-thread Handler, while
 * bridge getters read volatile snapshots refreshed by a 500 ms tick and by track events. The
 * activity also keeps the screen on in immersive mode, derives a MAC-style device identifier,
 * relays supplier downloads to a server on a background thread, and drives an Updater through the
 * lifecycle.
 */
package com.solsavan.ember;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView web;
    private FrameLayout root;
    /**
     * Sits underneath the WebView in the same FrameLayout; the page's transparent background lets
     * the video show through wherever the page draws nothing.
     */
    private SurfaceView videoView;
    private ExoPlayer player;
    /**
     * Every ExoPlayer and view call is posted here, because bridge methods arrive on a WebView
     * thread and the player must be used from the thread that built it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // État A/V
    private String pendingUrl;           // open()
    /**
     * True from avPrepare until the first of READY, first rendered frame, a reported error or the
     * timeout. Each of these checks and clears it, so the page gets at most one prepared or
     * prepareFailed answer per prepare.
     */
    private boolean waitingPrepared;     // prepare() en cours
    /**
     * Held so that cancelTimeout can remove the pending 25 s check once an answer has been sent.
     */
    private Runnable prepareTimeout;
    /**
     * Non-null only while a direct URL taken out of a proxy URL is being tried. useProxy clears
     * it, so the fallback happens at most once per prepare.
     */
    private String proxyFallback;        // URL du proxy si le direct ne convient pas
    /**
     * Written on the main thread and read by bridge getters on another thread. The whole string is
     * always replaced, never mutated, so a reader sees either the old list or the new one.
     */
    private volatile String tracksJson = "[]";   // [{index,type,extra_info}]
    private volatile String currentJson = "[]";
    /**
     * Refreshed every 500 ms by posTick, so avTime and avDuration can lag the player by up to half
     * a second.
     */
    private volatile long posMs , durMs ;
    /**
     * Set at once by avPlay and avPause, so avState reflects the request before the posted player
     * call runs. posTick later overwrites it from playWhenReady.
     */
    private volatile boolean pausedNow;
    /**
     * PAUSED is never stored here; avState derives it from pausedNow when this holds PLAYING.
     */
    private String state = "NONE";       // NONE,IDLE,READY,PLAYING,PAUSED

    /**
     * Reschedules itself for as long as the activity lives, even with no media loaded. An unknown
     * duration (C.TIME_UNSET, as for live streams) is reported as 0.
     */
    private final Runnable posTick = new Runnable() {
        @Override public void run() {
            if (player != null) {
                posMs = Math.max(0, player.getCurrentPosition());
                long d = player.getDuration();
                durMs = d == C.TIME_UNSET ? 0 : Math.max(0, d);
                pausedNow = !player.getPlayWhenReady();
            }
            ui.postDelayed(this, 500);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Added before the WebView so that it is drawn behind it; it stays invisible until
        // placeVideo gives it a rectangle.
        videoView = new SurfaceView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        videoView.setVisibility(View.INVISIBLE);

        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        // Appends an app tag and version to the stock user agent so page requests can be told
        // apart from a plain browser.
        s.setUserAgentString(s.getUserAgentString() + " TOPPlayerAndroid/" + BuildConfig.VERSION_NAME);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            // Page console output goes to logcat under TPWeb; returning true marks the message as
            // handled.
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                Log.i("TPWeb", m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
                return true;
            }
        });
        // Bridge methods are invoked on a WebView background thread, not on the main thread.
        web.addJavascriptInterface(new Bridge(), "TPAndroid");
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        // Built before the page loads, so no bridge call can find player null; the position tick
        // starts at the same time.
        createPlayer();
        ui.post(posTick);

        web.requestFocus();
        web.loadUrl("file:///android_asset/www/index.html");
    
        
        // The Updater is stopped in onDestroy and told about each onResume.
        updater = new Updater(this);
        updater.start(8000);

        // Test interne de la mise à jour :
        // adb shell am start -n com.solsavan.ember/.MainActivity --ez tp_test_update true
        if (getIntent() != null && getIntent().getBooleanExtra("tp_test_update", false)) {
            // Debug hook: when the intent carries tp_test_update=true, the update offer is shown 5
            // s after launch.
            new Handler(Looper.getMainLooper()).postDelayed(updater::testOffer, 5000);
        }

}

    
    private Updater updater;


    /**
     * These flags can be cleared by the system when bars are revealed, so they are reapplied on
     * every focus gain and resume.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }

    /* ── Clavier ──
       Les touches connues sont traduites en codes de télécommande TV et
       passées à la page ; le focus natif n'est pas touché. */
    private void jsKey(int keyCode) {
        // Guarded so that key presses arriving before the page defines __tpKey are dropped instead
        // of throwing in the page.
        web.evaluateJavascript("window.__tpKey && window.__tpKey(" + keyCode + ")", null);
    }
    /**
     * Mapped keys are consumed on both down and up, but only ACTION_DOWN is forwarded, so each
     * press gives one page call (plus one per auto-repeat). Unmapped keys, D-pad arrows included,
     * go through normal dispatch so the WebView moves focus itself.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int kc = e.getKeyCode(), tv;
        switch (kc) {
            case KeyEvent.KEYCODE_CHANNEL_UP: tv = 38; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: tv = 40; break;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: tv = 13; break;
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE: tv = 461; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: tv = 10252; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: tv = 415; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: tv = 19; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: tv = 412; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: tv = 417; break;
            case KeyEvent.KEYCODE_PROG_RED: tv = 403; break;
            case KeyEvent.KEYCODE_PROG_BLUE: tv = 406; break;
            default: tv = 0;
        }
        // For example, BACK maps to 461 and returns true, so the activity never finishes on BACK;
        // leaving goes through the bridge's exit().
        if (tv != 0) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) jsKey(tv);
            return true;   // consommé
        }
        return super.dispatchKeyEvent(e);
    }

    /* ── ExoPlayer ── */
    private void createPlayer() {
        // Cross-protocol redirects let an http stream that redirects to https, or the other way
        // round, keep loading.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("TOPPlayer/" + BuildConfig.VERSION_NAME + " (Android)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        // TS : images clés non-IDR acceptées + détection des unités d'accès
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                                   | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        // repli sur un autre décodeur si l'initialisation échoue
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http, extractors))
                .build();
        // Binds output to the SurfaceView created in onCreate, so video appears wherever
        // placeVideo puts that view.
        player.setVideoSurfaceView(videoView);
        player.addListener(new Player.Listener() {
            // READY sets PLAYING whether or not playWhenReady is true; a pause is shown through
            // pausedNow instead. READY also fires again after rebuffering, where answerPrepared
            // does nothing.
            @Override public void onPlaybackStateChanged(int st) {
                if (st == Player.STATE_READY) {
                    state = "PLAYING";
                    js("onbufferingcomplete", null);
                    answerPrepared();
                } else if (st == Player.STATE_BUFFERING) {
                    js("onbufferingstart", null);
                } else if (st == Player.STATE_ENDED) {
                    state = "IDLE";
                    js("onstreamcompleted", null);
                }
            }
            // Either READY or the first frame, whichever comes first, answers the pending prepare.
            @Override public void onRenderedFirstFrame() { answerPrepared(); }
            // Checked before publishing, so tracks of a direct stream with undecodable audio never
            // reach the page; useProxy resets both snapshots.
            @Override public void onTracksChanged(Tracks tracks) {
                // Audio présent mais aucune piste décodable ici : bascule sur le proxy
                if (proxyFallback != null && hasAudio(tracks) && !canPlayAudio(tracks)) {
                    Log.i("TPPlayer", "audio not decodable here, using the proxy");
                    useProxy();
                    return;
                }
                publishTracks(tracks);
            }
            @Override public void onCues(CueGroup cueGroup) {
                StringBuilder sb = new StringBuilder();
                // Several simultaneous cues are joined with newlines; an empty group yields "",
                // which clears the page's subtitle.
                for (Cue c : cueGroup.cues) if (c.text != null) { if (sb.length() > 0) sb.append('\n'); sb.append(c.text.toString()); }
                subtitle(sb.toString());
            }
            @Override public void onPlayerError(PlaybackException e) {
                Log.w("TPPlayer", "error " + e.getErrorCodeName() + " " + e.getMessage());
                // With a fallback pending, the error is hidden and the proxy URL is retried.
                // waitingPrepared stays set and the original timeout keeps counting, so the retry
                // must succeed within the 25 s that started at prepare.
                if (proxyFallback != null) { useProxy(); return; }
                state = "IDLE";
                // Errors during preparation answer the prepare as prepareFailed, later ones raise
                // onerror; both carry the error code name with a PLAYER_ERROR_ prefix.
                if (waitingPrepared) {
                    waitingPrepared = false;
                    cancelTimeout();
                    js("prepareFailed", "PLAYER_ERROR_" + e.getErrorCodeName());
                } else {
                    js("onerror", "PLAYER_ERROR_" + e.getErrorCodeName());
                }
            }
        });
    }

    /**
     * True as soon as any group is audio, whether or not this device can decode it.
     */
    private static boolean hasAudio(Tracks tracks) {
        for (Tracks.Group g : tracks.getGroups())
            if (g.getType() == C.TRACK_TYPE_AUDIO) return true;
        return false;
    }

    /**
     * True only if at least one audio track is supported by the renderers. Together with hasAudio
     * this separates "no audio at all" from "audio present but not playable here".
     */
    private static boolean canPlayAudio(Tracks tracks) {
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < g.length; i++)
                if (g.isTrackSupported(i)) return true;
        }
        return false;
    }

    /**
     * The fallback URL is cleared before reloading, because onPlayerError and onTracksChanged only
     * retry while it is non-null. The prepare timeout and waitingPrepared are left as they are.
     */
    private void useProxy() {
        String url = proxyFallback;
        proxyFallback = null;            // pas de boucle
        tracksJson = "[]";
        currentJson = "[]";
        player.setMediaItem(MediaItem.fromUri(url));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * Only supported AUDIO and TEXT tracks are listed, but every group, video included, still
     * counts toward gi. For example, group 2 track 1 becomes 201, which selectTrack decodes back
     * with /100 and %100; this holds only while a group has fewer than 100 tracks.
     */
    private void publishTracks(Tracks tracks) {
        // index groupe*100+piste, type AUDIO/TEXT,
        // extra_info {language, track_lang, fourCC}
        StringBuilder t = new StringBuilder("[");
        StringBuilder cur = new StringBuilder("[");
        List<Tracks.Group> groups = tracks.getGroups();
        for (int gi = 0; gi < groups.size(); gi++) {
            Tracks.Group g = groups.get(gi);
            String type = null;
            if (g.getType() == C.TRACK_TYPE_AUDIO) type = "AUDIO";
            else if (g.getType() == C.TRACK_TYPE_TEXT) type = "TEXT";
            if (type == null) continue;
            for (int ti = 0; ti < g.length; ti++) {
                if (!g.isTrackSupported(ti)) continue;
                androidx.media3.common.Format f = g.getTrackFormat(ti);
                // pas de sous-titres image (PGS/VOBSUB/DVB)
                if ("TEXT".equals(type) && f.sampleMimeType != null
                        && (f.sampleMimeType.contains("pgs")
                         || f.sampleMimeType.contains("vobsub")
                         || f.sampleMimeType.contains("dvb"))) continue;
                int idx = gi * 100 + ti;
                String lang = f.language == null ? "" : f.language;
                // Audio entries carry a readable codec label in fourCC; text entries leave it
                // empty.
                String fourcc = "TEXT".equals(type) ? "" : audioName(f.sampleMimeType, f.channelCount);
                if (t.length() > 1) t.append(',');
                // JSON is built by hand; JSONObject.quote supplies the quotes and escaping for the
                // language and label strings.
                t.append("{\"index\":").append(idx).append(",\"type\":\"").append(type).append("\"")
                 .append(",\"extra_info\":{\"language\":").append(JSONObject.quote(lang))
                 .append(",\"track_lang\":").append(JSONObject.quote(lang))
                 .append(",\"fourCC\":").append(JSONObject.quote(fourcc)).append("}}");
                // Tracks the player currently selects are also written to the current list in the
                // same index form.
                if (g.isTrackSelected(ti)) {
                    if (cur.length() > 1) cur.append(',');
                    cur.append("{\"index\":").append(idx).append(",\"type\":\"").append(type).append("\"}");
                }
            }
        }
        tracksJson = t.append(']').toString();
        currentJson = cur.append(']').toString();
    }

    // libellé audio : codec + 5.1 / 7.1
    private static String audioName(String mime, int channels) {
        if (mime == null) return "";
        String m = mime.toLowerCase(java.util.Locale.US), base = "";
        if (m.contains("mp4a") || m.contains("aac")) base = "AAC";
        else if (m.contains("eac3") || m.contains("e-ac3")) base = "E-AC3";
        else if (m.contains("ac3")) base = "AC3";
        else if (m.contains("dts")) base = "DTS";
        else if (m.contains("mpeg")) base = "MP3";
        else if (m.contains("opus")) base = "Opus";
        else if (m.contains("vorbis")) base = "Vorbis";
        else if (m.contains("flac")) base = "FLAC";
        if (channels == 6) return base + (base.isEmpty() ? "" : " ") + "5.1";
        if (channels == 8) return base + (base.isEmpty() ? "" : " ") + "7.1";
        return base;
    }

    /**
     * Decodes an index from publishTracks against the player's current track list, so it is only
     * meaningful while that list is unchanged. Out-of-range indices are ignored. The override also
     * re-enables the type, so picking a TEXT track turns subtitles on.
     */
    private void selectTrack(String type, int idx) {
        Tracks tracks = player.getCurrentTracks();
        int gi = idx / 100, ti = idx % 100;
        if (gi >= tracks.getGroups().size()) return;
        Tracks.Group g = tracks.getGroups().get(gi);
        if (ti >= g.length) return;
        int tt = "TEXT".equals(type) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), ti))
                .setTrackTypeDisabled(tt, false).build());
    }

    private void subtitlesOn(boolean on) {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on).build());
        // Turning subtitles off clears the page at once, since no further cue will arrive to blank
        // the last one.
        if (!on) subtitle("");
    }

    private void subtitle(String text) {
        // envoyé dans la WebView, qui se charge de l'affichage
        String js = "window.tpShowSubtitle && window.tpShowSubtitle(" + JSONObject.quote(text)
                + "," + (text.isEmpty() ? 0 : 60000) + ")";
        ui.post(() -> web.evaluateJavascript(js, null));
    }

    // le navigateur envoie l'URL du proxy (/api/stream/proxy?...&url=XXX) ;
    // on en extrait l'URL directe pour la lire sans détour.
    private static String directVodUrl(String u) {
        int i = u == null ? -1 : u.indexOf("/api/stream/proxy?");
        if (i < 0) return null;
        String q = u.substring(i + "/api/stream/proxy?".length());
        for (String p : q.split("&")) {
            if (p.startsWith("url=")) {
                try {
                    String d = java.net.URLDecoder.decode(p.substring(4), "UTF-8");
                    return d.startsWith("http") ? d : null;
                } catch (Exception e) { return null; }
            }
        }
        return null;
    }

    /* ── A/V <-> JS ── */
    private void answerPrepared() {
        // Safe to call repeatedly: only the first call after a prepare sends "prepared".
        if (!waitingPrepared) return;
        waitingPrepared = false;
        cancelTimeout();
        js("prepared", null);
    }
    private void cancelTimeout() {
        if (prepareTimeout != null) ui.removeCallbacks(prepareTimeout);
        prepareTimeout = null;
    }
    // événements du lecteur (préparation, tampon, fin, erreur) renvoyés à la page
    private void js(String event, String detail) {
        // Single quotes are removed from the detail instead of escaped because it is placed inside
        // a single-quoted JavaScript string; event names come only from constants in this class.
        String d = detail == null ? "null" : "'" + detail.replace("'", "") + "'";
        ui.post(() -> web.evaluateJavascript(
                "window.__tpAvCb && window.__tpAvCb('" + event + "'," + d + ")", null));
    }

    /**
     * The page gives its rectangle in a srcW×srcH coordinate space, scaled here to WebView pixels.
     * For example, with a 1280×720 space and a 1920×1080 WebView, the scale is 1.5, so rect
     * (640,360,640,360) becomes 960×540 at margins 960,540. A zero or negative source size leaves
     * the view untouched.
     */
    private void placeVideo(int x, int y, int w, int h, int srcW, int srcH) {
        if (srcW <= 0 || srcH <= 0) return;
        float sx = web.getWidth() / (float) srcW;
        float sy = web.getHeight() / (float) srcH;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.max(2, Math.round(w * sx)), Math.max(2, Math.round(h * sy)));
        lp.leftMargin = Math.round(x * sx);
        lp.topMargin = Math.round(y * sy);
        // A rectangle covering at least 85% of the source area snaps to full screen with no
        // margins. For example, 1200×680 = 816000 ≥ 0.85 × 1280 × 720 = 783360.
        if ((float) w * h >= srcW * 0.85f * srcH) lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); // plein écran
        videoView.setLayoutParams(lp);
        videoView.setVisibility(View.VISIBLE);
    }

    /**
     * Resets playback and all bridge state but leaves the video view visible; avClose also hides
     * it.
     */
    private void stopVideo() {
        cancelTimeout();
        waitingPrepared = false;
        proxyFallback = null;
        tracksJson = "[]";
        currentJson = "[]";
        // Player exceptions are swallowed so that a stop always ends in IDLE.
        try { player.stop(); player.clearMediaItems(); } catch (Throwable ignored) {}
        state = "IDLE";
    }

    /* ── Relais ──
       Télécharge une URL chez le fournisseur (5 connexions au plus en suivant
       les redirections) et la renvoie gzippée par POST à relayUrl. */
    private void relayOne(String startUrl, String relayUrl) throws IOException {
        String url = startUrl;
        HttpURLConnection c = null, out = null;
        java.io.File tmp = null;
        try {
            int redirects = 0;
            while (true) {
                c = (HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(300000);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "okhttp/4.12.0");
                c.setRequestProperty("Accept", "*/*");
                int code = c.getResponseCode();
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    url = new java.net.URL(new java.net.URL(url),
                            c.getHeaderField("Location")).toString();
                    c.disconnect(); redirects++;
                    if (redirects < 5) continue;
                    throw new IOException("supplier HTTP " + code);
                }
                if (code < 200 || code >= 300) throw new IOException("supplier HTTP " + code);
                break;
            }
            // gzip vers un fichier temporaire : rien n'est gardé entier en mémoire
            tmp = java.io.File.createTempFile("relay", ".gz", getCacheDir());
            try (InputStream in = c.getInputStream();
                 java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(
                         new java.io.BufferedOutputStream(new java.io.FileOutputStream(tmp)), 65536)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) gz.write(buf, 0, n);
            }
            // Nulled so that finally doesn't disconnect it a second time.
            c.disconnect(); c = null;
            out = (HttpURLConnection) new java.net.URL(relayUrl).openConnection();
            out.setConnectTimeout(20000); out.setReadTimeout(300000);
            out.setDoOutput(true); out.setRequestMethod("POST");
            out.setFixedLengthStreamingMode(tmp.length());
            out.setRequestProperty("Content-Type", "application/octet-stream");
            out.setRequestProperty("Content-Encoding", "gzip");
            try (java.io.FileInputStream fin = new java.io.FileInputStream(tmp);
                 OutputStream os = out.getOutputStream()) {
                byte[] buf = new byte[65536]; int n;
                while ((n = fin.read(buf)) > 0) os.write(buf, 0, n);
            }
            // Reading the response code completes the POST. The temporary file is deleted in
            // finally on success and failure alike.
            int rc = out.getResponseCode();
            if (rc < 200 || rc >= 300) throw new IOException("server HTTP " + rc);
        } finally {
            if (c != null) c.disconnect();
            if (out != null) out.disconnect();
            if (tmp != null) tmp.delete();
        }
    }

    /* ── Identifiant appareil ──
       Identifiant stable au format MAC, dérivé de l'android_id par un hachage
       FNV-1a 64 bits ; à défaut d'android_id, valeur aléatoire mémorisée dans
       les préférences. */
    String deviceMac() {
        String aid = null;
        try { aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Throwable ignored) {}
        if (aid == null || aid.isEmpty()) {
            // dernier recours : identifiant aléatoire une fois pour toutes
            SharedPreferences sp = getSharedPreferences("tp", MODE_PRIVATE);
            String saved = sp.getString("mac", null);
            // A saved value is always reused, so the random identifier survives restarts; apply()
            // writes it asynchronously.
            if (saved != null) return saved;
            Random random = new SecureRandom();
            int[] r = new int[6];
            for (int i = 0; i < 6; i++) r[i] = random.nextInt(256);
            // OR 2 sets the locally-administered bit and AND 0xfe clears the multicast bit; for
            // example 0x37 becomes 0x36 and 0x01 becomes 0x02.
            r[0] = (r[0] | 2) & 0xfe;   // local, non globalement administré
            saved = String.format(java.util.Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                    r[0], r[1], r[2], r[3], r[4], r[5]);
            sp.edit().putString("mac", saved).apply();
            return saved;
        }
        // FNV-1a 64 bits
        long h = 0xCBF29CE484222325L;
        // XOR each byte, then multiply by the prime; the "topplayer:" prefix is hashed ahead of
        // the android_id, so the result differs from a bare hash of the id.
        for (byte x : ("topplayer:" + aid).getBytes(StandardCharsets.UTF_8))
            h = (h ^ (x & 0xff)) * 0x100000001B3L;
        int[] o = new int[6];
        // The six lowest bytes of the hash are used, least significant first, so the first octet
        // comes from the lowest byte.
        for (int i = 0; i < 6; i++) o[i] = (int) ((h >>> (i * 8)) & 0xff);
        o[0] = (o[0] | 2) & 0xfe;   // local, non globalement administré
        return String.format(java.util.Locale.US,
                "%02X:%02X:%02X:%02X:%02X:%02X", o[0], o[1], o[2], o[3], o[4], o[5]);
    }

    /* ── Cycle de vie ── */
    private boolean resumePlay;
    @Override protected void onPause() {
        super.onPause();
        resumePlay = false;
        // The page is told it is hidden before playback pauses. onResume never restarts playback
        // itself; the page decides in tpAppShown.
        web.evaluateJavascript("window.tpAppHidden && window.tpAppHidden()", null);
        // posTick will then report pausedNow as true, so avState shows PAUSED after returning.
        if (player != null) player.setPlayWhenReady(false);
        web.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        web.onResume(); immersive();
        web.evaluateJavascript("window.tpAppShown && window.tpAppShown()", null);
        if (updater != null) updater.onResume();
    }
    @Override protected void onDestroy() {
        // The tick is removed before release, since it only checks for null and the player
        // reference is not cleared after release.
        ui.removeCallbacks(posTick);
        if (updater != null) updater.stop();
        if (player != null) player.release();
        web.destroy();
        super.onDestroy();
    }

    /* ── Pont JS ── */
    private class Bridge {
        @JavascriptInterface public void avOpen(final String url) {
            // Only stores the URL after stopping any current stream; nothing loads until
            // avPrepare.
            ui.post(() -> { stopVideo(); pendingUrl = url; });
        }
        @JavascriptInterface public void avRect(final int x, final int y, final int w, final int h,
                                                final int srcW, final int srcH) {
            ui.post(() -> placeVideo(x, y, w, h, srcW, srcH));
        }
        @JavascriptInterface public void avPrepare() {
            ui.post(() -> {
                // Without a prior avOpen, the prepare fails at once with an invalid-URI code.
                if (pendingUrl == null) { js("prepareFailed", "PLAYER_ERROR_INVALID_URI"); return; }
                waitingPrepared = true;
                state = "READY";
                cancelTimeout();
                prepareTimeout = () -> {
                    if (waitingPrepared) {
                        waitingPrepared = false;
                        try { player.stop(); } catch (Throwable ignored) {}
                        js("prepareFailed", "PLAYER_ERROR_TIMEOUT");
                    }
                };
                // If neither READY, a first frame nor an error answers within 25 s, the player is
                // stopped and the page gets a timeout failure.
                ui.postDelayed(prepareTimeout, 25000);
                tracksJson = "[]"; currentJson = "[]";
                // Earlier track overrides are cleared and text is disabled, so each new stream
                // starts with default audio and subtitles off.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .clearOverrides().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                String direct = directVodUrl(pendingUrl);
                // The original proxy URL is kept as the fallback only when a direct URL could be
                // taken from it; otherwise the URL plays as given, with no fallback.
                proxyFallback = direct != null ? pendingUrl : null;
                player.setMediaItem(MediaItem.fromUri(direct != null ? direct : pendingUrl));
                player.setPlayWhenReady(true);
                player.prepare();
            });
        }
        @JavascriptInterface public void avPlay() { pausedNow = false; ui.post(() -> player.setPlayWhenReady(true)); }
        @JavascriptInterface public void avPause(){ pausedNow = true;  ui.post(() -> player.setPlayWhenReady(false)); }
        @JavascriptInterface public void avStop() { ui.post(() -> stopVideo()); }
        @JavascriptInterface public void avClose(){ ui.post(() -> { stopVideo(); videoView.setVisibility(View.INVISIBLE); }); }
        @JavascriptInterface public String avState() { return "PLAYING".equals(state) && pausedNow ? "PAUSED" : state; }
        @JavascriptInterface public double avTime() { return posMs; }
        @JavascriptInterface public double avDuration() { return durMs; }
        @JavascriptInterface public void avSeek(final double ms) {
            // posMs is updated with the seek so that avTime returns the target before the next
            // tick refreshes it.
            ui.post(() -> { posMs = (long) ms; player.seekTo((long) ms); });
        }
        @JavascriptInterface public String avTracks() { return tracksJson; }
        @JavascriptInterface public String avCurrent(){ return currentJson; }
        @JavascriptInterface public void avSelectTrack(final String type, final int idx) { ui.post(() -> selectTrack(type, idx)); }
        @JavascriptInterface public void avSubtitles(final boolean on) { ui.post(() -> subtitlesOn(on)); }
        @JavascriptInterface public String deviceMac() { return MainActivity.this.deviceMac(); }
        /**
         * TV UI mode is checked first, then leanback; failing both, a device without a touchscreen
         * also counts as a TV.
         */
        @JavascriptInterface public boolean isTv() {
            // le mode TV prime ; sinon leanback, ou absence d'écran tactile
            UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
            PackageManager pm = getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
            return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        }
        // version de l'application
        @JavascriptInterface public String appVersion() { return BuildConfig.VERSION_NAME; }
        /**
         * Stops playback and removes the task, the only way out since BACK is consumed by
         * dispatchKeyEvent.
         */
        @JavascriptInterface public void exit() { ui.post(() -> { stopVideo(); finishAndRemoveTask(); }); }
        // Relaie chaque URL http(s) de la liste vers relayPrefix, puis appelle le
        // rappel JS avec true si au moins une a été relayée, et les erreurs
        @JavascriptInterface public void relayFetch(final String urlsJson, final String relayPrefix, final String cb) {
            // Sources are relayed one after another on a thread named tp-relay. Entries that
            // aren't http(s) are skipped silently, each failure adds its message to the error
            // text, and a JSON parse error ends the loop.
            new Thread(() -> {
                StringBuilder errs = new StringBuilder(); int done = 0;
                try {
                    JSONArray arr = new JSONArray(urlsJson);
                    for (int i = 0; i < arr.length(); i++) {
                        String src = arr.getString(i);
                        if (!src.startsWith("http://") && !src.startsWith("https://")) continue;
                        try {
                            // relayPrefix must already carry a query string, since the encoded
                            // source is appended with "&url=".
                            relayOne(src, relayPrefix + "&url=" + java.net.URLEncoder.encode(src, "UTF-8"));
                            done++;
                        } catch (Throwable e) { errs.append(e.getMessage()).append("; "); }
                    }
                } catch (Throwable e) { errs.append(e.getMessage()); }
                boolean ok = done > 0;
                // The callback name is reduced to letters, digits and '_', so "done();" becomes
                // "done"; the page's function then receives (ok, errors).
                final String call = cb.replaceAll("[^A-Za-z0-9_]", "");
                final String js = "window['" + call + "'] && window['" + call + "']("
                        + ok + "," + JSONObject.quote(errs.toString()) + ")";
                ui.post(() -> web.evaluateJavascript(js, null));
            }, "tp-relay").start();
        }
    }
}
