/*
 * Exercises the bridge methods that the page calls, invoking them through Harness.call as page
 * script would: the device identifier, TV detection, the version, exit and relayFetch. relayFetch
 * is checked end to end against two local Harness.Server instances. One serves the supplier
 * content and the other records what is posted to it. The outcome is read back from the scripts
 * the app sends to the page, and each test builds a fresh Harness so that activity and bridge
 * state start over.
 */
package com.solsavan.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test public void deviceMacHashesAndroidIdOrKeepsARandomOne() {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the identifier deterministic, because the expected value
        // depends only on that id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Harness h = new Harness(null);
        assertEquals("62:6D:D9:47:7B:7D", h.call("deviceMac"));   // FNV-1a 64 of "topplayer:<id>", locally administered

        // With no ANDROID_ID the bridge falls back to a random identifier, which has to be stored
        // so it survives a new activity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String random = (String) h.call("deviceMac");
        assertTrue(random, random.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}"));
        // The low two bits of the first octet must read binary 10, meaning the locally
        // administered bit is set and the multicast bit is clear; for example, a first octet of
        // 0x62 gives 0x62 & 3 = 2.
        assertEquals(2, Integer.parseInt(random.substring(0, 2), 16) & 3);
        // A second Harness reads the same value back, which proves it was persisted, and the next
        // check shows where: key mac in the tp preferences.
        assertEquals(random, new Harness(null).call("deviceMac"));
        assertEquals(random, app.getSharedPreferences("tp", Context.MODE_PRIVATE).getString("mac", null));
    }

    @Test public void isTvByModeLeanbackOrNoTouchscreenWithVersionAndExit() {
        Harness h = new Harness(null);
        PackageManager pm = h.activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        // A touchscreen with no leanback is not a TV, while removing the touchscreen alone is
        // enough to count as one.
        assertEquals(false, h.call("isTv"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertEquals(true, h.call("isTv"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Leanback counts even when a touchscreen is present.
        assertEquals(true, h.call("isTv"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        shadowOf((UiModeManager) h.activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The UI mode type alone also counts, with the touchscreen present and leanback off.
        assertEquals(true, h.call("isTv"));

        assertEquals(BuildConfig.VERSION_NAME, h.call("appVersion"));
        assertFalse(h.activity.isFinishing());
        // exit finishes the activity asynchronously, so the clock has to move before isFinishing
        // turns true.
        h.call("exit");
        h.idle(20);
        assertTrue(h.activity.isFinishing());
    }

    /**
     * Relay bodies arrive gzip-compressed; this inflates one and decodes it as UTF-8.
     */
    private static String gunzip(byte[] gz) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void relayFetchPostsEachLinkGzippedAndCallsThePageBack() throws Exception {
        try (Harness.Server supplier = new Harness.Server(); Harness.Server relay = new Harness.Server()) {
            supplier.files.put("/list.m3u", "#EXTM3U first".getBytes(StandardCharsets.UTF_8));
            supplier.files.put("/epg.xml", "<tv>second</tv>".getBytes(StandardCharsets.UTF_8));
            // The second link reaches its content only through a 302, so the relay must receive
            // the body behind the redirect, keyed by the original link.
            supplier.redirects.put("/moved", "/epg.xml");
            String one = supplier.url("/list.m3u"), two = supplier.url("/moved");
            Harness h = new Harness(null);
            // The ftp link is skipped without a post or an error: the callback still reports
            // success and only two bodies are posted. The callback name done-1 reaches the page as
            // done1, with the hyphen dropped.
            h.call("relayFetch", "[\"" + one + "\",\"" + two + "\",\"ftp://127.0.0.1/x\"]", relay.url("/relay?key=k1"), "done-1");
            assertTrue(h.await("window['done1'](").endsWith("window['done1'](true,\"\")"));
            // Each link reaches the relay form-encoded as a url parameter appended to the relay
            // URL's own query.
            assertEquals("#EXTM3U first", gunzip(relay.posted.get("key=k1&url=" + URLEncoder.encode(one, "UTF-8"))));
            assertEquals("<tv>second</tv>", gunzip(relay.posted.get("key=k1&url=" + URLEncoder.encode(two, "UTF-8"))));
            assertEquals(2, relay.posted.size());

            // A supplier 404 reports false with the reason text and posts nothing, so the relay
            // count stays at two.
            h.call("relayFetch", "[\"" + supplier.url("/none") + "\"]", relay.url("/relay?key=k1"), "done2");
            assertTrue(h.await("window['done2'](").endsWith("window['done2'](false,\"supplier HTTP 404; \")"));
            assertEquals(2, relay.posted.size());
        }
    }
}
