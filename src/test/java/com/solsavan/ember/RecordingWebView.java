/*
 * Replaces Robolectric's WebView shadow so tests see every script the app evaluates, in order, and
 * so the WebView gets a real size from layout. evaluateJavascript records each script and then
 * defers to the stock shadow. onMeasure and setFrame call View's own implementations directly
 * through a reflector, bypassing the shadow's versions.
 */
package com.solsavan.ember;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView shadow, keeping every script that the app sends to the page (the shadow keeps the last),
 * and laid out as a plain view, filling its parent as on a device (the shadow leaves it without a size).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Copy-on-write, so the test can stream over the list while scripts are being added and can
     * clear it between steps.
     */
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // The stock shadow still runs, so its own record of the last script and its callback
        // handling stay in effect.
        super.evaluateJavascript(script, callback);
    }

    @Implementation protected void onMeasure(int width, int height) { reflector(AsView.class, realView).onMeasure(width, height); }

    @Implementation protected boolean setFrame(int l, int t, int r, int b) { return reflector(AsView.class, realView).setFrame(l, t, r, b); }

    @ForType(View.class)
    interface AsView {
        @Direct void onMeasure(int width, int height);
        @Direct boolean setFrame(int l, int t, int r, int b);
    }
}
