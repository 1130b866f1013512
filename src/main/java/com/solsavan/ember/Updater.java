/*
 * Checks for and installs updates of the running app. An hourly handler loop and resume-time
 * checks fetch a JSON manifest on a background thread and compare its android version with
 * VERSION_NAME; when the manifest is newer, an offer dialog is posted to the main thread.
 * Accepting the offer swaps it for a non-cancelable progress dialog while a worker thread streams
 * the APK into a PackageInstaller session and commits it, with the result going to
 * InstallReceiver. The fields busy, lastCheck and laterUntil are shared state that throttles
 * checks and keeps only one offer or download active. The hourly loop keeps reposting itself on
 * the main looper until stop removes it.
 */
package com.solsavan.ember;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Şık, büyük butonlu güncelleme uyarısı + indir + PackageInstaller ile kur. */
class Updater {

  // ── Marka renkleri (temaya uygun: gece siyahı + altın) ───────────────────
  private static final int BG       = 0xD9141B30;   // kart zemini (cam)
  private static final int LINE     = 0x33FFFFFF;   // ince kenarlık / ayraç
  private static final int TEXT     = 0xFFFFFFFF;
  private static final int MUTED    = 0xFFC9D0DE;
  private static final int BTN      = 0x26FFFFFF;
  private static final int[] GOLD   = {0xFFFFF07A, 0xFFF8D22A, 0xFFEEBD0C}; // dikey altın...
  private static final int YELLOW   = 0xFFF5C518;                            // altın
  private static final int ON_YELLOW = 0xFF16181E;
  private static final int GREEN    = 0xFF2FCF6F;  // başarı/aktif

  /**
   * All three gaps are measured against SystemClock.elapsedRealtime, so they keep counting through
   * sleep and ignore wall-clock changes.
   */
  private static final long MIN_GAP_MS = 10 * 60 * 1000; // öne gelişlerde kontroller arası min 10 dk
  private static final long EVERY_MS   = 60 * 60 * 1000; // açıkken saatte bir kontrol
  private static final long LATER_MS   = 6 * 60 * 60 * 1000; // "Sonra" denince 6 saat susar
  // Birincil kaynak; olmazsa yedek.
  private static final String MANIFEST = "https://203.0.113.10:4300/updates/app.json";
  private static final String FALLBACK = "https://updates.example/updates/app.json";

  /**
   * Supplies context, resources, package manager and the finishing check; every dialog is attached
   * to it.
   */
  private final Activity act;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Starts just over one gap in the past, so the first onResume always schedules a check: at
   * elapsedRealtime 5000, 5000 - (-600001) = 605001, which exceeds 600000.
   */
  private long lastCheck = -MIN_GAP_MS - 1;
  /**
   * The default of 0 never blocks, because elapsedRealtime is never negative.
   */
  private long laterUntil = 0; // elapsedRealtime — "Sonra" denince bu zamana dek susar
  /**
   * Set when an offer opens and cleared only by Later, cancel, a failed download, or four seconds
   * after commit; while it is set, check and offer return at once.
   */
  private boolean busy = false;

  Updater(Activity a) { this.act = a; }

  /**
   * Drops any queued hourly run before posting one, so repeated calls leave a single chain; the
   * first check runs after delayMs.
   */
  void start(long delayMs) {
    ui.removeCallbacks(hourly); ui.postDelayed(hourly, delayMs);
  }

  void stop() { ui.removeCallbacks(hourly); }

  /** Uygulama öne gelince: son kontrolden bu yana min-gap geçtiyse 3 sn sonra kontrol. */
  void onResume() {
    // lastCheck changes only when check actually starts a fetch, so a check skipped for busy or
    // Later does not push this gap back.
    if (SystemClock.elapsedRealtime() - lastCheck > MIN_GAP_MS) ui.postDelayed(this::check, 3000);
  }

  /**
   * Checks, then re-posts itself, so one start yields a check every EVERY_MS until stop removes
   * it.
   */
  private final Runnable hourly = new Runnable() { @Override public void run() {
    check(); ui.postDelayed(this, EVERY_MS);
  }};

  void check() {
    // A finishing activity must not get a new dialog, and busy prevents a second fetch while an
    // offer or download is open.
    if (busy || act.isFinishing()) return;
    if (SystemClock.elapsedRealtime() < laterUntil) return; // "Sonra" bastıktan 6 saat sessiz
    // Stamped before the fetch, so a failed or up-to-date fetch still counts toward the MIN_GAP_MS
    // throttle.
    lastCheck = SystemClock.elapsedRealtime();
    // Network work stays off the main thread; views are touched again only through ui.post.
    new Thread(() -> {
      JSONObject root = null;
      // Önce birincil kaynak, olmazsa yedek — tek bozuk kaynak güncellemeyi bloklamasın.
      // Sistem özellikleri ember.update.manifest / ember.update.fallback kaynakları değiştirir.
      String[] sources = { System.getProperty("ember.update.manifest", MANIFEST),
          System.getProperty("ember.update.fallback", FALLBACK) };
      // The first source that yields parseable JSON wins and break stops the loop; any exception
      // moves on to the next source.
      for (String src : sources) {
        try {
          // The current-time query parameter makes each request URL unique, avoiding a cached
          // manifest.
          root = new JSONObject(get(src + "?t=" + System.currentTimeMillis()));
          break;
        } catch (Throwable ignored) { }
      }
      // Both sources failed, so nothing happens until the next scheduled or resume check.
      if (root == null) return;
      JSONObject android = root.optJSONObject("android");
      if (android == null) return;
      // Missing fields default to empty. An empty url blocks the offer, and an empty version
      // parses to 0, so newer returns false against 2.0.13.
      String version = android.optString("version", "");
      String url = android.optString("url", "");
      String notes = android.optString("notes", "");
      if (!url.isEmpty() && newer(version, BuildConfig.VERSION_NAME)) {
        // offer builds views, so it must run on the main thread.
        ui.post(() -> offer(version, url, notes));
      }
    }).start();
  }

  // ── Kart iskeleti ─────────────────────────────────────────────────────────
  private GradientDrawable round(int fill, int radiusDp, int strokeColor, int strokeDp) {
    // A stroke is drawn only when strokeDp is positive; passing 0 gives a borderless shape.
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(dp(radiusDp));
    if (strokeDp > 0) g.setStroke(dp(strokeDp), strokeColor);
    return g;
  }

  /**
   * Same as round but filled with a gradient across colors in direction o.
   */
  private GradientDrawable grad(int[] colors, GradientDrawable.Orientation o, int radiusDp, int strokeColor, int strokeDp) {
    GradientDrawable g = new GradientDrawable(o, colors);
    g.setCornerRadius(dp(radiusDp));
    if (strokeDp > 0) g.setStroke(dp(strokeDp), strokeColor);
    return g;
  }

  /** Altın dikey pill — odaktaki buton + NEW rozeti için. */
  private GradientDrawable goldPill(int radiusDp) {
    // Shared by the NEW UPDATE badge and the focused button state, so both keep the same gold
    // look.
    return grad(GOLD, GradientDrawable.Orientation.TOP_BOTTOM, radiusDp, 0x66FFFFFF, 1);
  }

  /**
   * Size is in sp, so text follows the user's font scale.
   */
  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(act);
    t.setText(s); t.setTextColor(color); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  /** Cam kart: zemin + üstte ince beyaz şerit + cam gradyan + içerik kabı. */
  private LinearLayout[] card() {
    // Returns {outer, inner}; callers add content to index 1 and hand index 0 to dialogFor.
    LinearLayout root = new LinearLayout(act);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    // Dış kart: koyu cam yüzey + ince kenarlık.
    root.setBackground(grad(new int[]{0xE6283352, BG, 0xE01A2340},
        GradientDrawable.Orientation.TL_BR, 28, 0x4DFFFFFF, 1));
    // İnce beyaz işık şeridi (tepe).
    View accent = new View(act);
    accent.setBackground(grad(new int[]{0x00FFFFFF, 0xCCFFFFFF, 0x00FFFFFF},
        GradientDrawable.Orientation.LEFT_RIGHT, 1, 0, 0));
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(MATCH_PARENT, dp(2));
    // The 70 dp side margins confine the highlight strip to the middle of the top edge.
    ap.setMargins(dp(70), dp(1), dp(70), 0);
    root.addView(accent, ap);
    // İç kart: sol üst köşeden hafif cam aydınlığı.
    LinearLayout box = new LinearLayout(act);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.setBackground(grad(new int[]{0x1FFFFFFF, 0x00FFFFFF, 0x00FFFFFF},
        GradientDrawable.Orientation.TL_BR, 28, 0, 0));
    box.setPadding(dp(28), dp(20), dp(28), dp(22));
    root.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return new LinearLayout[]{root, box};
  }

  /**
   * cancelable decides whether back or an outside tap closes the dialog; the offer card allows it,
   * the download card does not.
   */
  private Dialog dialogFor(LinearLayout root, boolean cancelable) {
    Dialog dlg = new Dialog(act);
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dlg.setContentView(root);
    dlg.setCancelable(cancelable);
    Window w = dlg.getWindow();
    if (w != null) {
      // A transparent window background lets the card's rounded gradient show instead of the
      // default dialog frame.
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      int sw = act.getResources().getDisplayMetrics().widthPixels;
      // Width is 90% of the screen, capped at 560 dp: on a 1920 px wide screen at density 2,
      // min(1120, 1728) gives 1120 px.
      w.setLayout(Math.min(dp(560), (int) (sw * 0.90)), WRAP_CONTENT);
      w.setDimAmount(0.55f);
      // API 31+: arka planı bulandır (frosted cam). Eski cihazlarda sessizce geçer.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try { w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
              // Wrapped so a device that rejects the blur settings still shows the dialog.
              w.getAttributes().setBlurBehindRadius(dp(18)); } catch (Throwable ignored) { }
      }
    }
    return dlg;
  }

  /**
   * A focusable, clickable TextView so it can take D-pad focus; its whole look is driven by focus
   * state.
   */
  private TextView button(String s, boolean primary) {
    TextView b = text(s, 17, TEXT, true);
    b.setGravity(Gravity.CENTER);
    b.setFocusable(true); b.setClickable(true);
    b.setPadding(dp(22), dp(12), dp(22), dp(12));
    b.setMinWidth(dp(150));
    // Odakta büyümez; sadece renk + kenarlık değişir.
    Runnable apply = () -> {
      boolean f = b.isFocused();
      b.setBackground(f ? goldPill(26)
          : grad(new int[]{primary ? 0x33FFFFFF : BTN, 0x0FFFFFFF},
                 GradientDrawable.Orientation.TOP_BOTTOM, 26, 0x52FFFFFF, 1));
      b.setTextColor(f ? ON_YELLOW : TEXT);
    };
    b.setOnFocusChangeListener((v, hasFocus) -> apply.run());
    // Run once up front so the button has its unfocused look before any focus event arrives.
    apply.run();
    return b;
  }

  /** Sahte sürümle güncelleme kartını gösterir (test için). */
  void testOffer() {
    offer("9.9.9", "http://127.0.0.1:1/none.apk",
        "New Kids section: children's movies and series together (in place of Radio). Clearer MAC address (8/B and 0/D no longer look alike). A nicer update window");
  }

  // ── Güncelleme uyarısı ────────────────────────────────────────────────────
  private void offer(String version, String url, String notes) {
    // Re-checked because a posted offer can arrive after another offer or a download has set busy,
    // or after the activity began finishing.
    if (busy || act.isFinishing()) return;
    busy = true;
    LinearLayout[] pane = card();
    LinearLayout root = pane[0], box = pane[1];

    // "YENİ GÜNCELLEME" rozeti (altın dikey pill)
    TextView badge = text("NEW UPDATE", 13, ON_YELLOW, true);
    badge.setBackground(goldPill(16));
    badge.setPadding(dp(16), dp(5), dp(16), dp(5));
    badge.setLetterSpacing(0.06f);
    box.addView(badge, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

    // Başlık
    TextView title = text("A new version of TOP Player is available", 21, TEXT, true);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, dp(14), 0, 0);
    box.addView(title);

    // v mevcut → v yeni
    LinearLayout vRow = new LinearLayout(act);
    vRow.setGravity(Gravity.CENTER);
    vRow.setPadding(0, dp(12), 0, 0);
    TextView cur = text("v" + BuildConfig.VERSION_NAME, 15, MUTED, true);
    cur.setBackground(round(BTN, 12, 0x40FFFFFF, 1));
    cur.setPadding(dp(12), dp(5), dp(12), dp(5));
    TextView arrow = text("  →  ", 18, YELLOW, true);
    TextView nu = text("v" + version, 15, YELLOW, true);
    nu.setBackground(round(0x33F5C518, 12, YELLOW, 1));
    nu.setPadding(dp(12), dp(5), dp(12), dp(5));
    vRow.addView(cur); vRow.addView(arrow); vRow.addView(nu);
    box.addView(vRow);

    TextView sub = text("Takes a few seconds — your playlists and settings stay as they are.", 13, MUTED, false);
    sub.setGravity(Gravity.CENTER);
    sub.setPadding(0, dp(10), 0, 0);
    box.addView(sub);

    // "Yenilikler" — notes'u maddelere böl (satır sonu, ; veya ". " ile), en fazla 6 madde
    List<String> items = new ArrayList<>();
    // Splits on newline, semicolon or a period followed by a space, then trims a trailing period:
    // "Faster. Fixes; New menu." gives Faster, Fixes, New menu.
    for (String part : notes.split("[\\n;]|\\. ")) {
      String p = part.trim();
      if (p.endsWith(".")) p = p.substring(0, p.length() - 1);
      if (!p.isEmpty() && items.size() < 6) items.add(p);
    }
    // With no usable notes, the separator and the WHAT'S NEW box are left out.
    if (!items.isEmpty()) {
      View sep = new View(act);
      sep.setBackgroundColor(LINE);
      LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
      sp2.topMargin = dp(16);
      box.addView(sep, sp2);
      // cam iç kutu
      LinearLayout box2 = new LinearLayout(act);
      box2.setOrientation(LinearLayout.VERTICAL);
      box2.setBackground(round(0x12FFFFFF, 18, 0x26FFFFFF, 1));
      box2.setPadding(dp(16), dp(4), dp(16), dp(12));
      TextView whats = text("WHAT'S NEW", 13, YELLOW, true);
      whats.setPadding(0, dp(12), 0, dp(4));
      box2.addView(whats);
      for (String it : items) {
        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, 0);
        // yeşil yuvarlak içinde beyaz onay
        TextView mark = text("✓", 13, TEXT, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(round(GREEN, 11, 0, 0));
        row.addView(mark, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView it2 = text(it, 15, TEXT, false);
        it2.setPadding(dp(12), 0, 0, 0);
        // Width 0 with weight 1 lets the note take the rest of the row and wrap beside the fixed
        // 22 dp mark.
        row.addView(it2, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        box2.addView(row);
      }
      box.addView(box2, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    // Butonlar (büyük, lider "Güncelle") — ortada
    LinearLayout btns = new LinearLayout(act);
    btns.setGravity(Gravity.CENTER);
    btns.setPadding(0, dp(20), 0, 0);
    TextView okBtn = button("Update now", true);
    TextView laterBtn = button("Later", false);
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    bp.setMargins(dp(8), 0, dp(8), 0);
    btns.addView(okBtn, bp);
    // A copy of bp carries the same margins into a separate LayoutParams for the second button.
    btns.addView(laterBtn, new LinearLayout.LayoutParams(bp));
    box.addView(btns);

    Dialog dlg = dialogFor(root, true);
    // The offer closes before the download card opens; busy stays set through the whole download.
    okBtn.setOnClickListener(v -> { dlg.dismiss(); download(version, url); });
    // dismiss does not fire the cancel listener, so Later must release busy and start the silence
    // itself.
    laterBtn.setOnClickListener(v -> {
      dlg.dismiss();
      busy = false; laterUntil = SystemClock.elapsedRealtime() + LATER_MS;
    });
    // Back or an outside tap counts as Later: at elapsedRealtime 1,000,000 ms, checks stay silent
    // until 22,600,000 ms.
    dlg.setOnCancelListener(d -> { busy = false; laterUntil = SystemClock.elapsedRealtime() + LATER_MS; });
    dlg.show();
    okBtn.requestFocus(); // TV için varsayılan odak lider butonda
  }

  /**
   * Converts dp to pixels with the current density and truncates: 14 dp at density 1.5 gives 21.
   */
  private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics()); }

  // ── İndir + PackageInstaller ile kur ──────────────────────────────────────
  private void download(String version, String url) {
    // Shows a non-cancelable progress card, then a worker thread streams the APK straight into an
    // installer session and commits it; the result arrives at InstallReceiver.
    LinearLayout[] pane = card();
    LinearLayout root = pane[0], box = pane[1];

    box.addView(text("TOP Player " + version, 14, YELLOW, true));
    TextView status = text("Downloading the update… 0 %", 20, TEXT, true);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(8), 0, 0);
    box.addView(status);

    ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
    // Starts indeterminate and switches to percentages only once a content length is known.
    bar.setMax(100); bar.setIndeterminate(true);
    bar.setProgressTintList(ColorStateList.valueOf(YELLOW));
    bar.setIndeterminateTintList(ColorStateList.valueOf(YELLOW));
    bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF111112));
    LinearLayout.LayoutParams bpp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(14));
    bpp.topMargin = dp(16);
    box.addView(bar, bpp);

    TextView hint = text("Then press \"Install\" on the next screen. Please keep the app open.", 14, MUTED, false);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(14), 0, dp(4));
    box.addView(hint);

    Dialog dlg = dialogFor(root, false);
    dlg.show();

    new Thread(() -> {
      // Declared outside the try so the catch can abandon a session that was opened but not
      // committed.
      PackageInstaller.Session session = null;
      try {
        PackageInstaller installer = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declares the package this session installs as the running app's own package.
        params.setAppPackageName(act.getPackageName());
        int sessionId = installer.createSession(params);
        session = installer.openSession(sessionId);

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(60000);
        // getContentLengthLong gives -1 when the length is unknown; only a positive length enables
        // percentages and becomes openWrite's expected size, otherwise -1 is passed.
        long len = con.getContentLengthLong();
        if (len > 0) ui.post(() -> bar.setIndeterminate(false));
        long written = 0; int lastPct = -1;
        try (InputStream in = con.getInputStream();
             OutputStream out = session.openWrite("update.apk", 0, len > 0 ? len : -1)) {
          byte[] buf = new byte[65536]; int n;
          // read with a non-empty buffer returns at least one byte or -1, so the loop ends only at
          // end of stream.
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n); written += n;
            if (len > 0) {
              // 3,000,000 of 12,000,000 bytes gives 25, and min caps the value at 100. A post
              // happens only when the value changes, so at most 101 UI updates are queued.
              int pct = (int) Math.min(100, (written * 100) / len);
              if (pct != lastPct) { lastPct = pct; ui.post(() -> { bar.setProgress(pct); status.setText("Downloading the update… " + pct + " %"); }); }
            }
          }
          // Flushes the written bytes to storage before the session is committed.
          session.fsync(out);
        }

        ui.post(() -> { bar.setIndeterminate(true); status.setText("Installing…"); });
        Intent cb = new Intent(act, InstallReceiver.class);
        // API 31 and later require an explicit mutability flag on a PendingIntent; the installer
        // adds its status extras to this broadcast intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(act, 7, cb, flags);
        // Hands the session to the system; success, failure or a need for user confirmation is
        // reported asynchronously to InstallReceiver.
        session.commit(pi.getIntentSender());
        session.close();
        // Kurulum onayı sistemden gelir; biraz sonra kartı kapat.
        ui.postDelayed(() -> { try { dlg.dismiss(); } catch (Throwable ignored) { } busy = false; }, 4000);
      } catch (Throwable t) {
        // Discards the partial session so its staged bytes are dropped; a failure while abandoning
        // is ignored.
        try { if (session != null) session.abandon(); } catch (Throwable ignored) { }
        // Cleanup runs on the main thread and releases busy, so later checks can offer again.
        ui.post(() -> { try { dlg.dismiss(); } catch (Throwable ignored) { } busy = false;
          Toast.makeText(act, "Update failed: " + t.getMessage(), Toast.LENGTH_LONG).show(); });
      }
    }).start();
  }

  /**
   * Reads the whole body into memory as UTF-8 with caching off and timeouts of 10 s to connect and
   * 15 s per read. An error status makes getInputStream throw, which check treats as a failed
   * source.
   */
  private static String get(String u) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(u).openConnection();
    con.setConnectTimeout(10000); con.setReadTimeout(15000);
    con.setUseCaches(false);
    try (InputStream in = con.getInputStream()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192]; int n;
      while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
      return bos.toString("UTF-8");
    }
  }

  static boolean newer(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    int len = Math.max(x.length, y.length);
    for (int i = 0; i < len; i++) {
      int xi = i < x.length ? parse(x[i]) : 0;
      int yi = i < y.length ? parse(y[i]) : 0;
      if (xi != yi) return xi > yi;
    }
    return false;
  }
  /**
   * Strips every non-digit before parsing, so "13b" reads as 13, while "rc" (empty after
   * stripping) or a digit run past int range reads as 0.
   */
  private static int parse(String s) { try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; } }
}
