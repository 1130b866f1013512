/*
 * Tests the update check, its offer card, the download into an installer session, the install
 * status receiver and the version comparison. The manifest URLs come from system properties: the
 * primary points at an address with no server, so every fetch that succeeds comes from the
 * fallback on a local Harness.Server, whose request log counts the fetches. Timing is driven by
 * the main looper clock, with short real sleeps so network threads can deliver before idle runs
 * their results. Status broadcasts go through the PendingIntent with request code 7 and
 * InstallReceiver, which is the one the download commits with.
 */
package com.solsavan.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Used as a manifest address where no server listens.
     */
    private static final String DEAD = "http://127.0.0.1:1/updates/app.json";
    private Harness.Server server;

    @Before public void serve() throws Exception {
        server = new Harness.Server();
        // Set before the Harness starts, so the first check already uses them.
        System.setProperty("ember.update.manifest", DEAD);
        System.setProperty("ember.update.fallback", server.url("/app.json"));
    }

    @After public void stop() {
        server.close();
        // Both are reset to the dead address so that no later test reaches a closed server.
        System.setProperty("ember.update.manifest", DEAD);
        System.setProperty("ember.update.fallback", DEAD);
    }

    private void manifest(String android) {
        // Wraps the given value as the manifest's android entry.
        server.files.put("/app.json", ("{\"android\":" + android + "}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Moves only the main looper's clock; background work is not waited for.
     */
    private static void clock(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /** Waits for the manifest's fetch number count, then lets its answer reach the screen. */
    private void fetched(Harness h, int count) throws InterruptedException {
        // Counts every request, not only manifest fetches, so it fits only where the manifest is
        // the sole thing fetched.
        h.until(() -> server.requests.size() >= count, "fetch " + count + " of the manifest");
        // The sleep lets the fetch thread post its answer before idle runs it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the update card, or the download card, and gives its texts. */
    private static List<String> card(Harness h) {
        h.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "a card");
        return Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test public void checkOnResumeAndHourlyOffersOnlyANewerVersionFromTheFallback() throws Exception {
        Harness h = new Harness(null);
        manifest("{\"version\":\"2.0.13\",\"url\":\"http://127.0.0.1:1/a.apk\"}");
        clock(Duration.ofSeconds(3));                       // the check on resume
        // A version equal to the installed one offers nothing.
        fetched(h, 1);
        clock(Duration.ofSeconds(5));                       // the timer's first, 8 s after the start
        fetched(h, 2);
        // A resume within 10 minutes of the last check fetches nothing, so the count stays at 2.
        h.controller.pause().resume();                      // within 10 minutes: no check
        clock(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(2, server.requests.size());
        // A newer version with no url offers nothing.
        manifest("{\"version\":\"3.0\"}");
        clock(Duration.ofMinutes(11));
        h.controller.pause().resume();
        clock(Duration.ofSeconds(3));
        fetched(h, 3);
        // A manifest with no android entry offers nothing either.
        server.files.put("/app.json", "{\"ios\":{}}".getBytes(StandardCharsets.UTF_8));
        clock(Duration.ofHours(1));                         // the hourly check
        fetched(h, 4);
        assertNull(ShadowDialog.getLatestDialog());

        // The notes appear as separate texts: One through Six are shown and Seven is not.
        manifest("{\"version\":\"2.0.14\",\"url\":\"http://127.0.0.1:1/a.apk\","
                + "\"notes\":\"One. Two; Three\\nFour. Five. Six. Seven\"}");
        clock(Duration.ofHours(1));
        List<String> texts = card(h);
        // The card shows the installed and the offered version, each with a v prefix, along with
        // both buttons.
        assertTrue(texts.toString(), texts.containsAll(List.of("v2.0.13", "v2.0.14", "One", "Six", "Update now", "Later")));
        assertFalse(texts.contains("Seven"));
        // The fetch adds a t query parameter to the manifest URL.
        assertTrue(server.requests.get(0).startsWith("GET /app.json?t="));
    }

    @Test public void laterAndCancelKeepItQuietForSixHours() throws Exception {
        Harness h = new Harness(null);
        manifest("{\"version\":\"2.1\",\"url\":\"http://127.0.0.1:1/a.apk\"}");
        clock(Duration.ofSeconds(3));
        card(h);
        // Later, like cancelling the card, silences offers for six hours.
        click("Later");
        for (int round = 2; round <= 3; round++) {
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // 350 minutes is under six hours, so neither the hourly checks nor the resume fetch
            // anything; only the fetches that showed a card are counted.
            clock(Duration.ofMinutes(350));                 // hourly checks and a resume, all quiet
            h.controller.pause().resume();
            clock(Duration.ofSeconds(3));
            Thread.sleep(300);
            assertEquals(round - 1, server.requests.size());
            // 350 plus 15 minutes passes six hours, so the next resume fetches and offers again.
            clock(Duration.ofMinutes(15));                  // past 6 h: a resume offers again
            h.controller.pause().resume();
            clock(Duration.ofSeconds(3));
            card(h);
            // Cancelling, in the later round, has to silence offers the same way Later did.
            ShadowDialog.getLatestDialog().cancel();
        }
    }

    @Test public void updateNowDownloadsIntoAnInstallerSessionAndCommitsIt() {
        // 200 000 zero bytes serve as the download; only its arrival in a session is checked, not
        // its content.
        server.files.put("/ember.apk", new byte[200_000]);
        manifest("{\"version\":\"2.0.14\",\"url\":\"" + server.url("/ember.apk") + "\"}");
        Harness h = new Harness(null);
        clock(Duration.ofSeconds(3));
        card(h);
        click("Update now");
        // Polls the texts of the latest card until the install step appears.
        h.until(() -> card(h).contains("Installing…"), "the install step");
        assertTrue(server.requests.contains("GET /ember.apk"));
        assertEquals(1, h.activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE gives null unless a matching PendingIntent exists, which proves the
        // commit used request code 7 with InstallReceiver.
        assertNotNull(PendingIntent.getBroadcast(app, 7, new Intent(app, InstallReceiver.class),   // committed with it
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // The card closes by itself a few seconds after the install step.
        clock(Duration.ofSeconds(4));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void testOfferFromTheIntentExtraFailsItsDownloadAloud() {
        // The extra makes the activity offer a test update without a manifest, and that update's
        // download fails.
        Harness h = new Harness(new Intent().putExtra("tp_test_update", true));
        clock(Duration.ofSeconds(5));
        assertTrue(card(h).contains("v9.9.9"));
        click("Update now");
        h.until(() -> ShadowToast.getTextOfLatestToast() != null, "a toast");
        // The failure reaches the user as a toast starting with Update failed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Update failed: "));
    }

    @Test public void installStatusConfirmsWithTheUserOrReportsAFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same PendingIntent the updater commits with; FLAG_MUTABLE lets send fill in the
        // status extras.
        PendingIntent pi = PendingIntent.getBroadcast(app, 7, new Intent(app, InstallReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action starts the confirmation intent as a new task, since the receiver
        // has no activity to start it from.
        send(pi, PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        send(pi, PackageInstaller.STATUS_SUCCESS, null, null);
        // Success and an aborted install show no toast, while any other failure shows its message.
        send(pi, PackageInstaller.STATUS_FAILURE_ABORTED, "aborted", null);
        assertEquals(0, ShadowToast.shownToastCount());
        send(pi, PackageInstaller.STATUS_FAILURE_STORAGE, "no space left", null);
        assertEquals("Update not installed: no space left", ShadowToast.getTextOfLatestToast());
    }

    private static void send(PendingIntent pi, int status, String message, Intent confirm) throws Exception {
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, confirm);
        // The fill-in intent's extras are merged into the PendingIntent's intent, and idle then
        // runs the receiver.
        pi.send(RuntimeEnvironment.getApplication(), 0, fill);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void newerComparesNumbersPartByPart() {
        // Compares dot-separated numbers from left to right: 2.1 beats 2.0.13 at the second part
        // even with fewer parts. A suffix after a number is ignored, so 2.0.14-beta counts as
        // 2.0.14 and 2.0.13b equals 2.0.13. 9 is less than 13 numerically, not by text.
        assertTrue(Updater.newer("2.0.14", "2.0.13"));
        assertTrue(Updater.newer("2.1", "2.0.13"));
        assertTrue(Updater.newer("2.0.14-beta", "2.0.13"));
        assertFalse(Updater.newer("2.0.13", "2.0.13"));
        assertFalse(Updater.newer("2.0.13b", "2.0.13"));
        assertFalse(Updater.newer("2.0.9", "2.0.13"));
    }
}
