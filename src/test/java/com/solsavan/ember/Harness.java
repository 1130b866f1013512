/*
 * Drives MainActivity under Robolectric and stands in for the page. It finds the WebView in the
 * view tree, calls the TPAndroid bridge by reflection, and reads the scripts the app pushed to the
 * page through RecordingWebView. Time advances only when a test asks: idle moves the main looper
 * in 20 ms steps and sleeps briefly so background threads can deliver, and until and await poll on
 * top of idle for up to 30 s. Server is a local HTTP fixture whose maps and lists are concurrent
 * collections, because its handler thread writes them while the test thread reads.
 */
package com.solsavan.ember;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Starts MainActivity as the launcher does and reaches what the page sees: the bridge and the scripts. */
class Harness {
    /**
     * Kept so that tests can drive the lifecycle (pause, resume, stop, destroy) after setup.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    /**
     * This is the shadow's own list rather than a copy, so tests that clear it still see later
     * scripts appear.
     */
    final List<String> scripts;

    Harness(Intent extras) {
        // The launcher intent for the package makes the activity start as it would from the home
        // screen; any extras given are added to it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solsavan.ember");
        if (extras != null) launch.putExtras(extras);
        // setup runs create, start, post-create, resume and visible, so the page is loaded and the
        // first resume has happened before any test step.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // orElseThrow fails construction if the layout holds no WebView.
        web = (WebView) tree(activity.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof WebView).findFirst().orElseThrow();
        // The cast holds only when RecordingWebView is the shadow for WebView.
        scripts = ((RecordingWebView) Shadow.extract(web)).scripts;
    }

    /** A view and all the views below it. */
    static List<View> tree(View v) {
        // The walk is depth first with each view before its descendants, so the first WebView
        // found is the first in that order.
        List<View> all = new ArrayList<>(List.of(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(tree(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    /** Calls a method of the page's bridge TPAndroid, as the page's script does. */
    Object call(String name, Object... args) {
        Object bridge = shadowOf(web).getJavascriptInterface("TPAndroid");
        try {
            // Takes the first public method whose name and argument count match, so overloads with
            // the same count are not told apart. Boxed arguments are unboxed and widened by
            // invoke, which lets an Integer reach an int parameter.
            for (Method m : bridge.getClass().getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError("no bridge method " + name);
    }

    /** Moves the clock by ms, letting the player's own thread and the app's threads run. */
    void idle(long ms) {
        // ms is rounded up to whole 20 ms steps: idle(30) moves 40 ms, and idle(0) moves nothing.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The 1 ms real sleep gives player and network threads a chance to post their results
            // before the next step.
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the clock until the page gets a script holding the text; gives that script. */
    String await(String text) {
        // A one-element array lets the lambda hand back the matching script.
        String[] found = new String[1];
        // Returns the oldest matching script, so tests clear scripts when a text may already have
        // appeared.
        until(() -> scripts.stream().filter(s -> s.contains(text)).findFirst().map(s -> found[0] = s).isPresent(),
                "the page to get " + text + "; it got " + scripts);
        return found[0];
    }

    /** Runs the clock, by 20 ms steps, until the condition holds (30 s at most). */
    void until(BooleanSupplier done, String what) {
        // 1500 steps of 20 ms make the 30 s cap. The condition is checked once more after the loop
        // so that the last step counts.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) idle(20);
        if (!done.getAsBoolean()) fail("waited in vain for " + what);
    }

    /** The texts that a view and its children show. */
    static List<String> texts(View v) {
        // Includes every TextView, visible or not, in tree order.
        return tree(v).stream().filter(t -> t instanceof TextView)
                .map(t -> ((TextView) t).getText().toString()).collect(Collectors.toList());
    }

    /** A plain HTTP server on 127.0.0.1: serves the files given, 404 for others, keeps each request and posted body. */
    static class Server implements AutoCloseable {
        final HttpServer http;
        /**
         * A file is served only when no redirect is set for the same path.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, String> redirects = new ConcurrentHashMap<>();
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * Maps the raw query of each POST to its body, so a second post with the same query
         * replaces the first.
         */
        final Map<String, byte[]> posted = new ConcurrentHashMap<>();

        Server() throws Exception {
            // Port 0 lets the system pick a free port, which url reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", x -> {
                String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
                // Recorded before handling, so failed, redirected and posted requests all count.
                requests.add(x.getRequestMethod() + " " + x.getRequestURI());
                byte[] body = read(x.getRequestBody()), out = files.get(path);
                // A POST gets an empty 200 whether or not the path is a file, unless the path also
                // has a redirect.
                if ("POST".equals(x.getRequestMethod())) { posted.put(query, body); out = new byte[0]; }
                if (redirects.containsKey(path)) {
                    x.getResponseHeaders().add("Location", redirects.get(path));
                    x.sendResponseHeaders(302, -1);
                } else if (out == null) {
                    x.sendResponseHeaders(404, -1);
                } else {
                    // An empty body is sent with length -1, which sendResponseHeaders takes as no
                    // body; 0 there would mean chunked.
                    x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
                    x.getResponseBody().write(out);
                }
                x.close();
            });
            http.start();
        }

        String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

        static byte[] read(InputStream in) throws java.io.IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toByteArray();
        }

        /**
         * Stops at once, without waiting for exchanges in progress.
         */
        @Override public void close() { http.stop(0); }
    }
}
