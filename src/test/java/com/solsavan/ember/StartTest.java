/*
 * Checks what a launcher start sets up and how keys reach the page. The first test reads the
 * loaded asset page, the WebView settings, the initial player state and the window flags right
 * after Harness setup. The second feeds key events to dispatchKeyEvent and compares the scripts
 * sent to the page.
 */
package com.solsavan.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void launcherOpensThePageFullScreenWithBridgeAndPlayer() {
        Harness h = new Harness(null);
        assertEquals("file:///android_asset/www/index.html", shadowOf(h.web).getLastLoadedUrl());
        assertTrue(h.web.getSettings().getJavaScriptEnabled());
        // The user agent keeps the system value and appends the app token after a space.
        assertTrue(h.web.getSettings().getUserAgentString().endsWith(" TOPPlayerAndroid/2.0.13"));
        // With no stream opened, the player reports NONE rather than IDLE.
        assertEquals("NONE", h.call("avState"));
        int flags = h.activity.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Navigation is hidden through the decor view's system UI flags, separately from the
        // fullscreen window flag.
        assertNotEquals(0, h.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test public void remoteKeysReachThePageAsTvCodesAndOtherKeysGoOn() {
        Harness h = new Harness(null);
        // Cleared so that only the key scripts are compared.
        h.scripts.clear();
        for (int code : new int[]{KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_BACK}) {
            // Both the down and the up of a mapped key are consumed, yet each press gives a single
            // script.
            assertTrue(h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
            assertTrue(h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
        }
        // An unmapped key is not consumed, so it goes on to the system, and nothing is sent to the
        // page.
        assertFalse(h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(List.of("window.__tpKey && window.__tpKey(38)", "window.__tpKey && window.__tpKey(461)"), h.scripts);
    }
}
