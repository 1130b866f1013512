/*
 * Tests the player behind the bridge's av methods: opening and preparing, state, seeking, playing
 * to the end, failure codes, proxy links, track listing and switching, subtitles, placement of the
 * video surface and the lifecycle. Media comes from a local Harness.Server, either as a generated
 * silent WAV that needs no codec or as a Matroska resource with several tracks. Player events are
 * seen as scripts sent to the page and awaited by their quoted event names. The usual order is
 * avOpen then avPrepare, after which avPause, avSeek, avPlay and avStop act on the prepared
 * stream.
 */
package com.solsavan.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Harness.Server server;

    /**
     * A fresh server per test. The decoder cache is cleared because one test adds an AAC decoder
     * to the shadow codec list, and a cached decoder lookup must not carry into another test.
     */
    @Before public void serve() throws Exception {
        server = new Harness.Server();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @After public void stop() { server.close(); }

    /** Some seconds of silent 16-bit mono PCM at 8 kHz in a WAV file: it plays with no codec. */
    static byte[] wav(int seconds) {
        // 8000 samples a second at 2 bytes each is 16000 data bytes a second, so wav(10) gives
        // 160000 data bytes after the 44-byte header.
        int n = 16000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data length. It is followed by a 16-byte fmt chunk giving
        // PCM format 1, one channel, 8000 Hz, 16000 bytes a second, 2-byte frames and 16 bits. The
        // data bytes stay zero, which is silence.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
         .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(n);
        return b.array();
    }

    /**
     * Builds a fresh activity, then opens and prepares the link; callers await the events
     * themselves.
     */
    private Harness play(String url) {
        Harness h = new Harness(null);
        h.call("avOpen", url);
        h.call("avPrepare");
        return h;
    }

    @Test public void playsAStreamFromPrepareToItsEndAndReportsFailures() throws Exception {
        server.files.put("/a.wav", wav(10));
        Harness h = new Harness(null);
        // Preparing with nothing opened fails with an invalid-URI code rather than throwing.
        h.call("avPrepare");
        h.await("'prepareFailed','PLAYER_ERROR_INVALID_URI'");
        h.call("avOpen", server.url("/none.wav"));
        h.call("avPrepare");
        // A 404 fails with the bad-status code and leaves the player IDLE.
        h.await("'prepareFailed','PLAYER_ERROR_ERROR_CODE_IO_BAD_HTTP_STATUS'");
        assertEquals("IDLE", h.call("avState"));
        // With backlog 1 the connection is accepted at the socket level, but nothing ever reads or
        // writes, so only the player's own timeout can end the prepare.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {   // connects, never answers
            h.call("avOpen", "http://127.0.0.1:" + silent.getLocalPort() + "/a.wav");
            h.call("avPrepare");
            h.await("'prepareFailed','PLAYER_ERROR_TIMEOUT'");
        }

        h.call("avOpen", server.url("/a.wav"));
        h.call("avPrepare");
        h.call("avPause");                   // Robolectric's audio track plays at once: hold it
        h.await("'prepared'");
        // Buffering start and buffering complete both follow prepared even while paused.
        h.await("'onbufferingstart'");
        h.await("'onbufferingcomplete'");
        h.idle(600);
        assertEquals("PAUSED", h.call("avState"));
        // 10 s of audio gives 10000 ms, within 1 ms; times cross the bridge as doubles in
        // milliseconds.
        assertEquals(10000.0, (double) h.call("avDuration"), 1);
        h.call("avSeek", 9500.0);
        // The seek is asynchronous, so the clock moves before the position is read.
        h.idle(600);
        assertEquals(9500.0, (double) h.call("avTime"), 1);
        h.call("avPlay");
        assertEquals("PLAYING", h.call("avState"));
        // Playing from 9.5 s leaves 0.5 s before the end, after which the state returns to IDLE.
        h.await("'onstreamcompleted'");
        assertEquals("IDLE", h.call("avState"));

        h.call("avOpen", server.url("/a.wav"));
        h.call("avPrepare");
        h.idle(100);
        // Stopping right after prepare returns the player to IDLE and empties the track list,
        // which is given as an empty JSON array.
        h.call("avStop");
        h.idle(100);
        assertEquals("IDLE", h.call("avState"));
        assertEquals("[]", h.call("avTracks"));
    }

    @Test public void proxyLinkPlaysTheDirectLinkAndFallsBackToItself() {
        server.files.put("/a.wav", wav(1));
        // The proxy path serves playable content too, so a fallback to the proxy link itself still
        // prepares.
        server.files.put("/api/stream/proxy", wav(1));
        server.files.put("/t.mkv", tracksFile());
        for (String direct : new String[]{"/a.wav", "/none.wav", "/t.mkv"}) {   // plays, fails, has no audio decoder
            // Cleared each round so the first request seen belongs to this round.
            server.requests.clear();
            String link = server.url("/api/stream/proxy?id=1&url=")
                    + URLEncoder.encode(server.url(direct), StandardCharsets.UTF_8);
            Harness h = play(link);
            h.await("'prepared'");
            // The player tries the direct link first, taken from the proxy link's url parameter.
            assertTrue(server.requests.get(0).startsWith("GET " + direct));
            // The proxy is left untouched only when the direct link plays. A 404 and a file with
            // no usable audio decoder both lead to a request to the proxy link.
            assertEquals(direct, !direct.equals("/a.wav"), server.requests.stream().anyMatch(r -> r.contains("/api/stream/proxy?id=1")));
        }
    }

    private byte[] tracksFile() {
        try { return Harness.Server.read(getClass().getResourceAsStream("/media/tracks.mkv")); }
        catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    @Test public void tracksAreListedSwitchedAndSubtitlesReachThePage() {
        // the device's AAC decoder, up to 7.1
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 8)).build()).build());
        server.files.put("/t.mkv", tracksFile());   // AAC 5.1 in French, AAC stereo in English, English SubRip
        Harness h = play(server.url("/t.mkv"));
        h.await("'prepared'");
        h.call("avPause");
        // Indexes run 0, 100, 200 in file order. An audio track's fourCC names the codec, with a
        // channel label for 5.1 and none for stereo, and the text track's fourCC is empty.
        assertEquals("[{\"index\":0,\"type\":\"AUDIO\",\"extra_info\":{\"language\":\"fr\",\"track_lang\":\"fr\",\"fourCC\":\"AAC 5.1\"}},"
                + "{\"index\":100,\"type\":\"AUDIO\",\"extra_info\":{\"language\":\"en\",\"track_lang\":\"en\",\"fourCC\":\"AAC\"}},"
                + "{\"index\":200,\"type\":\"TEXT\",\"extra_info\":{\"language\":\"en\",\"track_lang\":\"en\",\"fourCC\":\"\"}}]",
                h.call("avTracks"));
        // Before any choice, only the first audio track is selected and no text track is.
        assertEquals("[{\"index\":0,\"type\":\"AUDIO\"}]", h.call("avCurrent"));
        h.call("avSelectTrack", "AUDIO", 100);
        h.call("avSelectTrack", "TEXT", 200);
        // Playback restarts from 0 so the subtitle cue plays after both selections.
        h.call("avSeek", 0.0);
        h.call("avPlay");
        // Cues reach the page as tpShowSubtitle calls carrying the cue text.
        h.await("tpShowSubtitle(\"Hello there\",60000)");
        assertEquals("[{\"index\":100,\"type\":\"AUDIO\"},{\"index\":200,\"type\":\"TEXT\"}]", h.call("avCurrent"));
        // Cleared so only scripts sent after subtitles are turned off are matched.
        h.scripts.clear();
        // Turning subtitles off clears the shown cue with an empty call and deselects the text
        // track; turning them on selects track 200 again.
        h.call("avSubtitles", false);
        h.await("tpShowSubtitle(\"\",0)");
        h.idle(200);
        assertEquals("[{\"index\":100,\"type\":\"AUDIO\"}]", h.call("avCurrent"));
        h.call("avSubtitles", true);
        h.idle(200);
        assertEquals("[{\"index\":100,\"type\":\"AUDIO\"},{\"index\":200,\"type\":\"TEXT\"}]", h.call("avCurrent"));
    }

    /**
     * A 640x360 dp screen at mdpi makes the WebView 640x360 pixels, half the page's 1280x720.
     */
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    @Test public void avRectPlacesTheVideoInPageCoordinatesAndFillsFromEightyFivePercent() {
        Harness h = new Harness(null);
        // The video surface is the first child of the WebView's parent, so it lies under the page.
        SurfaceView video = (SurfaceView) ((FrameLayout) h.web.getParent()).getChildAt(0);
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertEquals(List.of(640, 360), List.of(h.web.getWidth(), h.web.getHeight()));
        // The arguments are the page rectangle followed by the page's width and height, and each
        // value is scaled by view size over page size. Here 640/1280 = 0.5, so 100,50,320,180
        // becomes margins 50,25 and a size of 160x90.
        h.call("avRect", 100, 50, 320, 180, 1280, 720);   // the page's own coordinates: half the screen's
        h.idle(20);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getLayoutParams();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(List.of(50, 25, 160, 90), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        // 1100 of 1280 is about 86 %, at or above 85 %, so the surface switches to MATCH_PARENT
        // (-1) in both directions.
        h.call("avRect", 0, 0, 1100, 720, 1280, 720);    // 86 %: full screen
        h.idle(20);
        assertEquals(List.of(-1, -1), List.of(video.getLayoutParams().width, video.getLayoutParams().height));
        // 1080 of 1280 is about 84 %, below the threshold, so plain scaling applies: 1080 * 0.5 =
        // 540.
        h.call("avRect", 0, 0, 1080, 720, 1280, 720);    // 84 %
        h.idle(20);
        assertEquals(540, video.getLayoutParams().width);
        h.call("avClose");
        h.idle(20);
        assertEquals(View.INVISIBLE, video.getVisibility());
    }

    @Test public void pauseHidesThePageAndPausesResumeShowsDestroyReleases() throws Exception {
        Harness h = new Harness(null);
        // The activity's private player field is read to check play state and release directly.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        ExoPlayer player = (ExoPlayer) field.get(h.activity);
        h.call("avPlay");
        h.idle(20);
        assertTrue(player.getPlayWhenReady());
        h.scripts.clear();
        // Pausing the activity sends exactly one script, the hidden notice, and stops playback.
        h.controller.pause();
        assertEquals(List.of("window.tpAppHidden && window.tpAppHidden()"), h.scripts);
        assertFalse(player.getPlayWhenReady());
        h.controller.resume();
        assertTrue(h.scripts.contains("window.tpAppShown && window.tpAppShown()"));
        assertFalse(player.isReleased());
        // Only destroy releases the player; pausing alone keeps it.
        h.controller.pause().stop().destroy();
        assertTrue(player.isReleased());
    }
}
