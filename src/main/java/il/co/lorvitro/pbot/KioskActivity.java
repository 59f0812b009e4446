/*
 * Runs a full-screen WebView kiosk. It loads the launch URL, keeps the system bars hidden, pins
 * the task, and routes every link, download, permission request and file pick the page makes.
 * onCreate either hands over to LauncherActivity when Kiosk.on is false, or records itself as the
 * single current instance in a static weak reference, builds the layout and loads saved state or
 * launchUrl(). The WebViewClient callbacks drive a failure and retry loop. After a real page
 * finishes they run signIn and keepToken, which do their network work on background threads and
 * post results back to the main-looper Handler. Package-private entry points such as heard,
 * nightBlack, pageWake and unpin let other classes reach the live instance, and each hops to the
 * UI thread. A five-second corner hold opens a PIN dialog whose code is checked locally or by the
 * server before Kiosk.release.
 */
package il.co.lorvitro.pbot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Full-screen kiosk face: hosts the Pbot web app in a WebView, keeps the
 * system bars hidden, pins the task, and offers a PIN-guarded release.
 */
public class KioskActivity extends Activity {
  /**
   * Held weakly so a destroyed activity can still be collected. onCreate points it at the newest
   * instance, and onDestroy clears it only while it still points at that instance.
   */
  private static WeakReference<KioskActivity> cur = new WeakReference<>(null);
  /**
   * May return null when no kiosk activity exists or it has been collected, so callers must check.
   */
  static KioskActivity current() { return cur.get(); }
  /**
   * stopped is set in onStop and cleared in onResume, so this is true only between resume and stop
   * of an activity that is not finishing.
   */
  boolean shown() { return !stopped && !isFinishing(); }

  // Night mode: brightness to zero plus a black cover view over the
  // WebView; taps on the cover are reported to SenseService.
  private View nightCover;
  @SuppressLint("ClickableViewAccessibility")
  void nightBlack(boolean on) {
    // Posted because window attributes and views may only be touched on the UI thread, and callers
    // may run on any thread.
    runOnUiThread(() -> {
      try {
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting instead of forcing
        // a fixed level.
        lp.screenBrightness = on ? 0f : android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
        // keep the screen on while dimmed
        if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The nightCover null check makes repeated calls harmless. onResume calls nightBlack(true)
        // on every resume while SenseService.nightDim() holds, yet only one cover is ever added.
        // If root is still null, only the brightness and the keep-on flag change.
        if (on && nightCover == null && root != null) {
          // single tap and double tap on the cover are relayed as night taps
          View cv = new View(this);
          cv.setBackgroundColor(Color.BLACK);
          android.view.GestureDetector gd = new android.view.GestureDetector(this,
            new android.view.GestureDetector.SimpleOnGestureListener() {
              @Override public boolean onSingleTapConfirmed(android.view.MotionEvent e) { SenseService.nightTap(false); return true; }
              @Override public boolean onDoubleTap(android.view.MotionEvent e) { SenseService.nightTap(true); return true; }
              // Returning true from onDown is needed so the detector receives the rest of the
              // gesture; without it no single or double tap would be recognised.
              @Override public boolean onDown(android.view.MotionEvent e) { return true; }
            });
          // The listener's result is returned, so touches on the cover are consumed and never
          // reach the WebView underneath. dispatchTouchEvent still sees them first, so the corner
          // release gesture keeps working while dimmed.
          cv.setOnTouchListener((v, e) -> gd.onTouchEvent(e));
          // Added after the WebView, it stacks on top of it in the FrameLayout.
          root.addView(cv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
          nightCover = cv;
        } else if (!on && nightCover != null) {
          root.removeView(nightCover); nightCover = null;
        }
      } catch (Exception ignore) {}
    });
  }
  // Tells the page that a night wake was observed.
  void pageWake() {
    runOnUiThread(() -> {
      try {
        // The && guard in the script makes this a no-op on pages that do not define pbotNightWake.
        // The null callback discards the result.
        if (web != null) web.evaluateJavascript("window.pbotNightWake&&window.pbotNightWake()", null);
      } catch (Exception ignore) {}
    });
  }

  // Leaves lock task mode on the current kiosk activity, if any.
  static void unpin() {
    KioskActivity a = cur.get();
    if (a == null) return;
    // The call runs on that activity's UI thread. Any exception from stopLockTask is swallowed.
    a.runOnUiThread(() -> { try { a.stopLockTask(); } catch (Exception ignore) {} });
  }

  // A test origin, when set, replaces both the server host and the launch url.
  private SharedPreferences p() { return LauncherActivity.prefs(this); }
  /**
   * Order of precedence: the test origin, then the stored "h" preference, then the built-in
   * default host.
   */
  private String host() {
    String d = Kiosk.testOrigin(this);
    if (d != null) return d;
    String h = p().getString("h", null);
    return h != null ? h : Kiosk.site(this);
  }
  private String launchUrl() {
    SharedPreferences sp = p();
    String d = Kiosk.testOrigin(this);
    // With no test origin and default preferences, the string resource gains apk=51, o=portrait
    // and fs=0. With a test origin d, the base becomes d + "/app/". appendQueryParameter adds to
    // whatever query the base already carries.
    Uri u = Uri.parse((d != null ? d + "/app/" : getString(R.string.launchUrl))).buildUpon()
      .appendQueryParameter("apk", String.valueOf(LauncherActivity.APK))
      .appendQueryParameter("o", sp.getString("o", "portrait"))
      .appendQueryParameter("fs", sp.getBoolean("fs", false) ? "1" : "0")
      .build();
    return u.toString();
  }

  /**
   * web and root are created in onCreate, and web is nulled in onDestroy. full and fullCb hold the
   * page's fullscreen view and its callback while that view is shown.
   */
  private WebView web;
  private FrameLayout root;
  private View full;
  private WebChromeClient.CustomViewCallback fullCb;

  /**
   * Any stored value other than landscape or auto, including an unknown one, falls back to sensor
   * portrait.
   */
  private void orient() {
    String o = p().getString("o", "portrait");
    setRequestedOrientation("landscape".equals(o) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        : "auto".equals(o) ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
  }
  private void hideBars() {
    try {
      // While the kiosk should be pinned but lock task has not started
      // yet, retry every 250 ms (at most 20 times) before hiding the bars.
      ActivityManager am = getSystemService(ActivityManager.class);
      // kpause is a millisecond timestamp until which pinning is suspended; with the default 0 it
      // is always in the past. barWait++ is evaluated last, so it counts only when the other
      // conditions hold. At 19 it passes and becomes 20; on the next call 20 < 20 fails, so after
      // about five seconds the bars are hidden anyway and the counter resets.
      if (System.currentTimeMillis() >= p().getLong("kpause", 0) && Kiosk.on(this)
        && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE && barWait++ < 20) {
        // Clearing earlier posts keeps at most one pending retry, even when several callbacks call
        // hideBars at the same moment.
        bars.removeCallbacksAndMessages(null);
        bars.postDelayed(this::hideBars, 250);
        return;
      }
      barWait = 0;
    } catch (Exception ignore) {}
    try {
      // fullscreen flag, cutout mode, insets controller and the legacy
      // systemUiVisibility are all re-asserted from one place
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // On API 28 and up, content is laid out into the display cutout along the short edges, so no
      // black strip is left there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        getWindow().getAttributes().layoutInDisplayCutoutMode =
          android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getWindow().setDecorFitsSystemWindows(false);
        android.view.WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
          c.hide(android.view.WindowInsets.Type.statusBars()
            | android.view.WindowInsets.Type.navigationBars());
          // A swipe reveals the bars only briefly; they hide again by themselves.
          c.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
      } else getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    } catch (Exception ignore) {}
  }
  // hideBars() retry counter (250 ms cadence)
  private int barWait;

  private void pin() {
    try {
      ActivityManager am = getSystemService(ActivityManager.class);
      // Uses the same kpause suspension as hideBars, so pinning and the bar-wait retries stop
      // together.
      if (System.currentTimeMillis() < p().getLong("kpause", 0)) return;
      // don't start pinning while a lock task is already running
      if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) return;
      if (Kiosk.on(this)) startLockTask();
    } catch (Exception ignore) {}
  }

  private ValueCallback<Uri[]> fileCb;
  private boolean stopped = false;
  private boolean signTried = false;
  /**
   * Volatile because the Bridge reads related state from the thread that JavaScript interface
   * calls arrive on, not from the UI thread.
   */
  private volatile boolean failed = false; // last load didn't render the real app
  private volatile String pageUrl; // main-frame url of the page being shown
  /**
   * Back-off delay in milliseconds for the next reload after a main-frame error. It is reset to
   * 5000 whenever a real page finishes.
   */
  private long retryIn = 5000;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance lets onReceivedError cancel a pending retry with removeCallbacks
   * before posting a new one.
   */
  private final Runnable retry = () -> { if (web != null) web.loadUrl(launchUrl()); };

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // kiosk off: hand over to the launcher
    if (!Kiosk.on(this)) {
      startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      finish();
      return;
    }

    KioskActivity prev = cur.get();
    cur = new WeakReference<>(this);
    // The older instance finishes, and its onDestroy leaves cur alone because cur no longer points
    // at it.
    if (prev != null && prev != this) prev.finish(); // one face only
    Kiosk.apply(this);
    LauncherActivity.startSense(this);
    orient();
    hideBars();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true);

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK); // never flash white at boot
    web = new WebView(this);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    // setup must run before restoreState or loadUrl so the clients and the bridge are in place for
    // the first page.
    setup();
    // On API 33 and up, back arrives through this dispatcher; onBackPressed covers older releases,
    // and both end in back().
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);

    // Restoring state brings back the page history, so a recreated activity does not reload
    // launchUrl().
    if (b != null) web.restoreState(b);
    else web.loadUrl(launchUrl());
  }

  @SuppressLint("SetJavaScriptEnabled,JavascriptInterface")
  private void setup() {
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);            // localStorage holds the session
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Compatibility mode lets some insecure subresources load on secure pages instead of blocking
    // all of them.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    s.setGeolocationEnabled(true);
    s.setAllowFileAccess(false);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    // the page knows it runs inside the apk, and which apk build
    s.setUserAgentString(s.getUserAgentString() + " PbotKiosk/" + LauncherActivity.APK);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

    WebView.setWebContentsDebuggingEnabled(p().getBoolean("kdebug", false));
    web.setBackgroundColor(Color.BLACK); // never a white frame
    // The bridge is visible to every page the WebView loads, so each sensitive method checks
    // ownPage() itself.
    web.addJavascriptInterface(new Bridge(), "PbotKiosk");

    web.setWebViewClient(new WebViewClient() {
      // Returning true stops the WebView from loading the URL; route returns false only for
      // http(s) links to hosts Kiosk.ours accepts.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return route(r.getUrl()); }
      @Override public void onPageFinished(WebView v, String url) {
        hideBars(); // a page can flip the system UI under us
        // The placeholder shown on error is itself a data: page, and its finish must not reset the
        // back-off or start sign-in. failed stays true until a non-data page starts.
        if (failed || url == null || url.startsWith("data:")) return; // retry rides the error path
        retryIn = 5000;
        signIn();
        keepToken();
      }
      @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
        pageUrl = url;
        // A data: page starting leaves failed as the error set it, so the retry chain continues.
        if (url != null && !url.startsWith("data:")) failed = false;
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Subresource failures are ignored; only a main-frame failure swaps in the placeholder and
        // schedules a retry.
        if (!r.isForMainFrame()) return;
        failed = true;
        v.loadData("<html><body style='background:#05070d;color:#8a93a6;font:18px sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0'>מתחבר ל-Pbot…</body></html>", "text/html; charset=utf-8", null);
        // retry with exponential back-off, capped at one minute
        ui.removeCallbacks(retry);
        // Delays run 5 s, 10 s, 20 s, 40 s, then 60 s for every later failure, because retryIn
        // doubles after each scheduling and is capped at 60000.
        ui.postDelayed(retry, retryIn);
        retryIn = Math.min(60000, retryIn * 2);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Posted to the main Handler because grant may call requestPermissions and show the dialog.
      @Override public void onPermissionRequest(PermissionRequest r) { ui.post(() -> grant(r)); }
      @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb) {
        // Allowed only for hosts Kiosk.ours accepts. The last argument false means the WebView
        // does not remember the decision, so each prompt is decided again.
        cb.invoke(o, Kiosk.ours(Uri.parse(o).getHost()), false); // never persist
      }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) { return pick(cb, p); }
      @Override public void onShowCustomView(View v, CustomViewCallback cb) {
        // Only one custom view at a time; a second request is refused at once by reporting its
        // view as hidden.
        if (full != null) { cb.onCustomViewHidden(); return; }
        full = v; fullCb = cb;
        root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      }
      @Override public void onHideCustomView() {
        if (full != null) root.removeView(full);
        full = null;
        if (fullCb != null) fullCb.onCustomViewHidden();
        fullCb = null;
        hideBars();
      }
      @Override public boolean onConsoleMessage(ConsoleMessage m) {
        if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.w("PbotKiosk", m.message() + " @" + m.lineNumber());
        // Returning true marks every message handled, which suppresses the default console
        // logging; only error-level messages are logged here, with their line number.
        return true;
      }
    });
    // A download of the app's own apk goes to the updater; every other
    // download is opened outside.
    web.setDownloadListener((url, ua, cd, mime, len) -> {
      // This is a substring match, so the path may appear anywhere in the URL, including its
      // query.
      if (url.contains("/android/pbot.apk")) { Updater.check(this, host()); return; }
      outside(Uri.parse(url));
    });
  }

  // Handles intent:// links (with browser fallback), pbot:// callbacks,
  // and sends anything not on our own site outside.
  private boolean route(Uri u) {
    // A missing scheme becomes the empty string, which matches no branch and so ends up in
    // outside().
    String sc = u.getScheme() == null ? "" : u.getScheme();
    if ("intent".equals(sc)) {
      try {
        Intent j = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
        if (j.getData() != null && "pbot".equals(j.getData().getScheme())) { pbot(j.getData()); return true; }
        String fb = j.getStringExtra("browser_fallback_url");
        // The fallback URL goes through the same rules recursively, so a pbot or outside link in
        // it is handled the same way.
        if (fb != null) return route(Uri.parse(fb));
      } catch (Exception ignore) {}
      return true; // malformed → don't navigate to the intent:// string
    }
    if ("pbot".equals(sc)) { pbot(u); return true; }
    // Only http and https links to our own hosts stay in the WebView; everything else is sent
    // outside.
    if (("https".equals(sc) || "http".equals(sc)) && Kiosk.ours(u.getHost())) {
      return false; // our own site stays home
    }
    outside(u);
    return true;
  }

  // Opens a link in another app: web links in Chrome when installed,
  // other schemes in whatever app handles them.
  private void outside(Uri u) {
    // NEW_TASK is set so the other app opens in its own task rather than on top of the kiosk.
    Intent i = new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String sc = u.getScheme();
    if ("https".equals(sc) || "http".equals(sc)) {
      // If Kiosk.installed reports the package missing, no package is set and the system picks any
      // handler.
      if (Kiosk.installed(this, "com.android.chrome")) i.setPackage("com.android.chrome");
    } else {
      // custom scheme: allow-list the app that will handle it
      try {
        // Only the default handler that resolves is allowed. When nothing resolves, startActivity
        // below fails and the toast is shown.
        android.content.pm.ResolveInfo r = getPackageManager().resolveActivity(i,
          android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        if (r != null && r.activityInfo != null) Kiosk.allow(this, r.activityInfo.packageName);
      } catch (Exception ignore) {}
    }
    // Any failure, including no app to handle the link, ends in a toast instead of a crash.
    try { startActivity(i); } catch (Exception e) { Kiosk.toast(this, "לא ניתן לפתוח"); }
  }

  private void pbot(Uri u) {
    String host = u.getHost() == null ? "" : u.getHost();
    if ("screen".equals(host)) {
      String o = u.getQueryParameter("o");
      String fs = u.getQueryParameter("fs");
      SharedPreferences.Editor e = p().edit();
      // Unknown orientation values are ignored. fs changes only when the parameter is present, and
      // any value other than "1" stores false.
      if ("landscape".equals(o) || "portrait".equals(o) || "auto".equals(o)) e.putString("o", o);
      if (fs != null) e.putBoolean("fs", "1".equals(fs));
      // apply() updates the in-memory preferences at once, so orient() below and the next
      // launchUrl() already see the new values.
      e.apply();
      orient();
      hideBars();
    } else if ("bt".equals(host)) {
      startActivity(new Intent(this, BtPermActivity.class));
    } else if ("blsetup".equals(host)) {
      startActivity(new Intent(this, BlSetupActivity.class));
    } else if ("perms".equals(host)) {
      Kiosk.apply(this);
    }
  }

  // WebView permission proxy: only our own site gets camera/microphone.
  private PermissionRequest permReq;
  private void grant(PermissionRequest r) {
    String host = r.getOrigin().getHost();
    if (!Kiosk.ours(host)) { r.deny(); return; }
    java.util.List<String> need = new java.util.ArrayList<>();
    for (String res : r.getResources()) {
      // Other resource types map to no runtime permission, so a request for only those is granted
      // at once.
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) need.add(Manifest.permission.RECORD_AUDIO);
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) need.add(Manifest.permission.CAMERA);
    }
    // ask for any runtime permission that is still missing before granting
    java.util.List<String> miss = new java.util.ArrayList<>();
    for (String m : need) if (checkSelfPermission(m) != PackageManager.PERMISSION_GRANTED) miss.add(m);
    // Grants the full list the page asked for, not only the mapped camera and microphone
    // resources.
    if (miss.isEmpty()) { r.grant(r.getResources()); return; }
    Kiosk.apply(this);
    // Kept until onRequestPermissionsResult arrives with request code 41, which then grants or
    // denies it.
    permReq = r;
    requestPermissions(miss.toArray(new String[0]), 41);
  }
  @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
    if (rc != 41 || permReq == null) return;
    PermissionRequest r = permReq;
    permReq = null;
    boolean ok = g.length > 0; // an interrupted request comes back empty
    // ok stays true only if every entry in the result array is PERMISSION_GRANTED.
    for (int x : g) ok &= (x == PackageManager.PERMISSION_GRANTED);
    if (ok) r.grant(r.getResources());
    else r.deny();
  }

  // File chooser for <input type=file> in the page.
  private boolean pick(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
    // An earlier chooser that was never answered gets null first, so that page's input is not left
    // waiting.
    if (fileCb != null) fileCb.onReceiveValue(null);
    fileCb = cb;
    try {
      // createIntent builds a picker intent from the input's accept types.
      Intent i = p.createIntent();
      if (p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      // allow-list whatever can serve the picker
      for (android.content.pm.ResolveInfo r : getPackageManager().queryIntentActivities(i,
        android.content.pm.PackageManager.MATCH_DEFAULT_ONLY))
        Kiosk.allow(this, r.activityInfo.packageName);
      // Request code 42 is matched in onActivityResult. If anything throws, false tells the
      // WebView that no chooser was shown.
      startActivityForResult(i, 42);
      return true;
    } catch (Exception e) { fileCb = null; return false; }
  }
  @Override protected void onActivityResult(int rc, int res, Intent data) {
    // Other request codes, or a result with no pending callback, go to the default handling.
    if (rc != 42 || fileCb == null) { super.onActivityResult(rc, res, data); return; }
    Uri[] out = null;
    if (res == RESULT_OK && data != null) {
      // Multiple picks arrive as ClipData and a single pick as getData(). A cancel or an empty
      // result leaves out null, which tells the page that no files were chosen.
      if (data.getClipData() != null) {
        out = new Uri[data.getClipData().getItemCount()];
        for (int i = 0; i < out.length; i++) out[i] = data.getClipData().getItemAt(i).getUri();
      } else if (data.getData() != null) out = new Uri[]{ data.getData() };
    }
    fileCb.onReceiveValue(out);
    fileCb = null;
    // The picker may have shown the system bars, so they are hidden again.
    hideBars();
  }

  // One-time sign-in: when the page has no token, trade the stored kiosk
  // token for a handoff code and reload the launch url with it.
  private void signIn() {
    // Without a stored kiosk token there is nothing to trade. signTried is cleared only by the
    // kreload path in onResume.
    String tok = p().getString("t", null);
    if (tok == null || signTried) return;
    // cheap read first so a signed-in page costs one tiny eval
    web.evaluateJavascript("(function(){try{return localStorage.getItem('fh_token')?'1':'0'}catch(e){return 'x'}})()", r -> {
      // evaluateJavascript hands back the result JSON-encoded, so '0' arrives with its quotes.
      // '1', 'x' or any other reply skips the exchange.
      if (!"\"0\"".equals(r)) return; // already signed in, or unreadable
      // Set before the request, so later page finishes never start a second exchange, even if this
      // one fails.
      signTried = true;
      new Thread(() -> {
        try {
          // Runs on its own thread because network I/O on the main thread throws.
          HttpURLConnection c = (HttpURLConnection) new URL(host() + "/api/handoff").openConnection();
          c.setRequestMethod("POST"); c.setRequestProperty("x-token", tok);
          c.setConnectTimeout(10000); c.setReadTimeout(15000);
          if (c.getResponseCode() == 200) {
            String code = new JSONObject(read(c.getInputStream())).optString("code", "");
            if (!code.isEmpty()) {
              // The handoff code is added to a freshly built launch URL, which already carries
              // apk, o and fs.
              String u = Uri.parse(launchUrl()).buildUpon().appendQueryParameter("handoff", code).build().toString();
              // Posted because WebView methods must be called on the UI thread; by then the
              // activity may be gone.
              ui.post(() -> { if (web != null) web.loadUrl(u); });
            }
          }
        } catch (Exception ignore) {}
      }, "pbot-kiosk-signin").start();
    });
  }

  // Copies a new page token from our own site to the local sense service.
  private void keepToken() {
    Uri u = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
    if (!Kiosk.ours(u.getHost())) return;
    web.evaluateJavascript("(function(){try{return localStorage.getItem('fh_token')||''}catch(e){return ''}})()", r -> {
      // Strips the surrounding JSON quotes, so "\"abc\"" becomes abc; a null result becomes empty
      // and is rejected below.
      String t = r == null ? "" : r.replaceAll("^\"|\"$", "");
      // Needs at least 11 characters, a value different from the stored "t", and only URL-safe
      // characters; anything escaped or odd is dropped.
      if (t.length() < 11 || t.equals(p().getString("t", null)) || !t.matches("[A-Za-z0-9._~-]+")) return;
      // Without a test origin the host is the current page's scheme and host, with any port
      // dropped.
      String host = Kiosk.testOrigin(this) != null ? Kiosk.testOrigin(this)
        : u.getScheme() + "://" + u.getHost();
      // The reply from the local service is ignored.
      new Thread(() -> local("/link?t=" + Uri.encode(t) + "&h=" + Uri.encode(host) + "&agent=1"),
        "pbot-kiosk-link").start();
    });
  }

  // Plain HTTP GET to the device-local sense service; returns the body
  // or "null".
  String local(String path) {
    // try-with-resources closes the socket on every path, including timeouts.
    try (java.net.Socket s = new java.net.Socket()) {
      // Allows 1.5 s to connect and then 3 s for each read.
      s.connect(new java.net.InetSocketAddress("127.0.0.1", 47123), 1500);
      s.setSoTimeout(3000);
      String origin = Kiosk.testOrigin != null ? Kiosk.testOrigin : Kiosk.site(this);
      // Connection: close makes the server end the stream, which is how read() knows the response
      // is complete.
      s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: " + origin + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
      String r = read(s.getInputStream());
      int i = r.indexOf("\r\n\r\n");
      // The body is everything after the first blank line, with no chunked decoding. A reply
      // without that separator gives "null".
      return i < 0 ? "null" : r.substring(i + 4);
    } catch (Exception e) { return "null"; }
  }
  /**
   * Reads until the stream ends, then closes it and decodes the whole as UTF-8.
   */
  static String read(java.io.InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    in.close(); return out.toString("UTF-8");
  }

  // ── release gesture: hold the top-left corner for 5 s ──
  // Observed at dispatchTouchEvent, so it never steals a touch from the page.
  private final Handler bars = new Handler(Looper.getMainLooper()); // hideBars() retries
  private long cornerAt = 0;                 // press time
  private final Runnable cornerHeld = this::askRelease;
  @Override public boolean dispatchTouchEvent(android.view.MotionEvent e) {
    // The corner zone is 64 dp in pixels; at density 2 that is 128 px, and the move tolerance
    // below is 192 px.
    float thr = 64f * getResources().getDisplayMetrics().density; // top-left corner
    switch (e.getActionMasked()) {
      case android.view.MotionEvent.ACTION_DOWN:
        if (e.getX() < thr && e.getY() < thr) {
          cornerAt = System.currentTimeMillis();
          ui.postDelayed(cornerHeld, 5000);
        }
        break;
      case android.view.MotionEvent.ACTION_MOVE:
        // A finger may drift up to 1.5 times the zone before the hold is cancelled.
        if (e.getX() > thr * 1.5f || e.getY() > thr * 1.5f) ui.removeCallbacks(cornerHeld);
        break;
      case android.view.MotionEvent.ACTION_UP:
      // A second finger cancels the hold, so a pinch or other multi-touch never counts.
      case android.view.MotionEvent.ACTION_POINTER_DOWN:
      case android.view.MotionEvent.ACTION_CANCEL:
        ui.removeCallbacks(cornerHeld);
        break;
    }
    // Always forwarded, so the page receives every touch, including the corner hold.
    return super.dispatchTouchEvent(e);
  }

  private AlertDialog asking;
  void askRelease() {
    if (asking != null && asking.isShowing()) return;
    EditText in = new EditText(this);
    // A numeric password field, so the entered digits are masked.
    in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    in.setHint("קוד הקונסולה או קוד השחרור");
    // the hint is Hebrew: lay it out right-to-left
    in.setTextDirection(View.TEXT_DIRECTION_RTL);
    asking = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle("🔓 שחרור מצב קיוסק")
      .setMessage("הקונסולה תחזור להיות מכשיר רגיל: Pbot ייפתח ב-Chrome כמו פעם, ואפשר לצאת ממנו.")
      .setView(in)
      .setPositiveButton("שחרור", (d, w) -> checkCode(in.getText().toString()))
      .setNegativeButton("ביטול", (d, w) -> hideBars())
      .create();
    asking.show();
  }
  private void checkCode(String pin) {
    // The recovery code works without a stored token or a network connection.
    if (Kiosk.recoveryOk(pin)) { done(); return; } // recovery code is checked locally
    String tok = p().getString("t", null);
    // The server check needs a stored token and exactly four digits once non-digits are removed;
    // "12-34" becomes "1234" and passes.
    if (tok == null || pin.replaceAll("\\D", "").length() != 4) { Kiosk.toast(this, "קוד שגוי"); hideBars(); return; }
    new Thread(() -> {
      boolean ok = false; int gate = 0;
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(host() + "/api/tablet/ent/check").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("x-token", tok); c.setRequestProperty("content-type", "application/json");
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        // JSONObject.quote produces a valid, escaped JSON string for the pin.
        try (java.io.OutputStream o = c.getOutputStream())
          { o.write(("{\"pin\":"+JSONObject.quote(pin.replaceAll("\\D", ""))+"}").getBytes("UTF-8")); }
        // gate stays 0 when no response arrived, because the exception skipped this line.
        gate = c.getResponseCode();
        ok = gate == 200;
      } catch (Exception ignore) {}
      boolean fin = ok; int g = gate;
      // Back on the UI thread: 429 and 0 each get their own toast, and every other status counts
      // as a wrong code.
      ui.post(() -> {
        if (fin) done();
        else { Kiosk.toast(this, g == 429 ? "יותר מדי ניסיונות – נסו שוב בעוד 10 דקות" : g == 0 ? "אין חיבור – קוד השחרור עובד גם בלי רשת" : "קוד שגוי"); hideBars(); }
      });
    }, "pbot-kiosk-check").start();
  }
  private void done() {
    // Any result other than "released" is shown to the user as the failure reason.
    String r = Kiosk.release(this);
    Kiosk.toast(this, "released".equals(r) ? "✅ מצב קיוסק שוחרר – הקונסולה מכשיר רגיל שוב"
      : "השחרור נכשל: " + r);
    // The activity stays open and pinned when the release fails.
    if ("released".equals(r)) finish();
  }
  // A "reload" extra reloads the launch url instead of keeping a stale page.
  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Ignored while the activity is stopped.
    if (i != null && i.getBooleanExtra("reload", false) && !stopped) {
      if (web != null) web.loadUrl(launchUrl());
    }
  }

  // Dismisses the keyguard only when it is not secured.
  private void unlock() {
    try {
      KeyguardManager km = getSystemService(KeyguardManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked()) {
        // A secured keyguard is left in place, so the user must unlock it.
        if (!km.isKeyguardSecure()) km.requestDismissKeyguard(this, null);
      }
    } catch (Exception ignore) {}
  }

  @Override protected void onResume() {
    super.onResume();
    stopped = false;
    // kiosk turned off: stand down and hand over to the launcher
    if (!Kiosk.on(this)) { finish(); startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
    hideBars();
    unlock();
    // pin follows hideBars because hideBars may be waiting for the lock task that pin starts.
    pin();
    if (web != null) web.onResume();
    // a dimmed screen survives activity bounces
    if (SenseService.nightDim()) nightBlack(true);
    WakeWord.sync(this);
    // a pending join code opens the setup flow
    if (p().getString("jc", null) != null) {
      Setup.get(this).start();
      startActivity(new Intent(this, SetupActivity.class));
      return;
    }
    // a requested reload: fresh launch url, signIn() re-arms its one-shot
    if (p().getBoolean("kreload", false) && web != null) {
      // The flag is removed before the load, so each request causes exactly one reload.
      p().edit().remove("kreload").apply();
      signTried = false;
      web.loadUrl(launchUrl());
    }
  }

  void heard() { heard(false); }
  // Activity was sensed: bring the kiosk forward if it is stopped, then
  // tell the page (delayed when it had to be brought forward).
  void heard(boolean strong) {
    runOnUiThread(() -> {
      // REORDER_TO_FRONT brings an existing instance forward rather than creating a new one.
      try { if (stopped) startActivity(new Intent(this, KioskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); } catch (Exception ignore) {}
      // strong passes true to pbotWake. stopped is read when the task is posted, so the 600 ms
      // delay applies only when the activity had to be brought forward.
      ui.postDelayed(() -> { if (web != null) web.evaluateJavascript(strong ? "window.pbotWake&&window.pbotWake(true)" : "window.pbotWake&&window.pbotWake()", null); }, stopped ? 600 : 0);
    });
  }
  // Asks the page to open the microphone, falling back to pbotWake.
  void wakeGo() {
    runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.pbotWakeGo?window.pbotWakeGo():window.pbotWake&&window.pbotWake()", null); });
  }

  @Override protected void onStop() {
    // Set before super so shown() turns false as soon as the stop begins.
    stopped = true;
    super.onStop();
  }

  @Override public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // Focus comes back after dialogs, pickers or the notification shade, any of which may have
    // shown the bars.
    if (focus) { hideBars(); unlock(); }
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    if (web != null) web.saveState(out);
  }

  @Override public void onBackPressed() { back(); }
  private void back() {
    // A fullscreen video is closed first, by the same path the page uses to exit it.
    if (full != null) { web.getWebChromeClient().onHideCustomView(); return; }
    if (web != null && web.canGoBack()) web.goBack();
    // swallowed otherwise: back never leaves the kiosk
  }

  @Override protected void onDestroy() {
    // Left alone when a newer instance has already replaced the reference.
    if (cur.get() == this) cur = new WeakReference<>(null);
    // Nulled after destroy so later posted tasks see null and skip the WebView.
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }

  // True when the main frame shows our own site.
  private boolean ownPage() {
    // Reads pageUrl, set in onPageStarted, rather than web.getUrl(), because bridge calls do not
    // run on the UI thread where WebView methods must be called.
    String u = pageUrl;
    if (u == null) return false;
    Uri p = Uri.parse(u);
    String sc = p.getScheme();
    return ("https".equals(sc) || "http".equals(sc)) && Kiosk.ours(p.getHost());
  }

  // JavaScript bridge exposed to the page as "PbotKiosk"; actions and
  // local reads answer only our own site.
  class Bridge {
    /**
     * on() and wakeOn() answer any page, with no ownPage() check.
     */
    @JavascriptInterface public boolean on() { return Kiosk.on(KioskActivity.this); }
    /**
     * Posted because the dialog must be built on the UI thread, not on the bridge thread.
     */
    @JavascriptInterface public void release() { if (ownPage()) ui.post(KioskActivity.this::askRelease); }
    // turns the wake word on or off and reports the resulting state
    @JavascriptInterface public boolean wake(boolean armed) {
      if (!ownPage()) return false;
      WakeWord.set(KioskActivity.this, armed);
      // Reports the state after the change, which may differ from what was asked.
      return WakeWord.on(KioskActivity.this);
    }
    @JavascriptInterface public boolean wakeOn() { return WakeWord.on(KioskActivity.this); }
    @JavascriptInterface public void wakeQuiet(boolean q) { if (ownPage()) WakeWord.quiet(q); }
    // wake word counters as JSON
    @JavascriptInterface public String wakeStats() {
      if (!ownPage()) return "null";
      // Both counters default to 0, giving {"heard":0,"yes":0}.
      return "{\"heard\":" + p().getInt("ww1", 0) + ",\"yes\":" + p().getInt("ww2", 0) + "}";
    }
    @JavascriptInterface public String sense(String path) {
      if (!ownPage()) return "null";
      // Only four roots are allowed, with an optional query of lowercase letters, digits, = and &.
      // "/bright?v=3" passes, while "/bright?v=A" or "/link" gives "null".
      if (path == null || !path.matches("/(sense|bright|awake|update)(\\?[a-z0-9=&]*)?")) return "null";
      // Blocks the bridge thread for up to the socket timeouts in local().
      return local(path);
    }
    // the apk build number
    @JavascriptInterface public int apk() { return LauncherActivity.APK; }
  }
}
