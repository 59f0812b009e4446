/*
 * Runs KioskActivity with OwnerShadow installed and checks the lock-task policy, the WebView's
 * launch URL and retry timing, and link routing. It also covers the page's permission and file
 * requests, the sign-in token handoff, the PbotKiosk bridge, release by corner hold and PIN, and
 * download handling. open makes the app device owner and builds the activity, then pulls out the
 * WebView and its client; the other helpers play page events through that client. Tests that need
 * a server start PbotServer on a free port and stop it in finally, and background work is awaited
 * by idling the main looper in a loop.
 */
package il.co.lorvitro.pbot;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.EditText;

import il.co.lorvitro.pbot.host.OwnerShadow;
import il.co.lorvitro.pbot.host.PbotServer;

import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

// The kiosk home as device owner: policy, pinning, the WebView and everything the page asks of it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerShadow.class)
public class KioskActivityTest {
  final android.app.Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences p = LauncherActivity.prefs(app);
  KioskActivity a; WebView w; WebViewClient c;
  ActivityController<KioskActivity> ac;

  void open() {
    // Ownership is set before setup drives the activity's lifecycle, so the activity starts out as
    // device owner.
    shadowOf(Kiosk.dpm(app)).setDeviceOwner(Kiosk.admin(app));
    a = (ac = Robolectric.buildActivity(KioskActivity.class).setup()).get();
    // The WebView is expected as the first child of the content view's first child; changing that
    // layout breaks every test here.
    w = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    c = shadowOf(w).getWebViewClient();
  }
  String url() { return shadowOf(w).getLastLoadedUrl(); }
  Intent started() { return shadowOf(app).getNextStartedActivity(); }
  void chrome() {
    // Installs the package Kiosk.CHROME, so links that leave the kiosk have an app to open in.
    PackageInfo pi = new PackageInfo(); pi.packageName = Kiosk.CHROME;
    shadowOf(app.getPackageManager()).installPackage(pi);
  }
  /**
   * A proxy request: getUrl returns u and every other method returns main, so only getUrl and
   * boolean methods such as isForMainFrame may be called on it.
   */
  static WebResourceRequest req(String u, boolean main) {
    return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[]{WebResourceRequest.class}, (o, m, x) -> m.getName().equals("getUrl") ? Uri.parse(u) : main);
  }
  /**
   * True means the kiosk handled the link itself and the WebView does not load it.
   */
  boolean route(String u) { return c.shouldOverrideUrlLoading(w, req(u, true)); }
  // Waits for background threads, running what they post to the main looper.
  static void await(BooleanSupplier ok) throws InterruptedException {
    // Up to 400 rounds of 25 ms, about 10 s in all, before the final assert fails.
    for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(25); }
    assertTrue(ok.getAsBoolean());
  }
  int enabled() { return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, KioskActivity.class)); }

  @Test public void kioskHome() {
    open();
    // The app's own package is first in the lock-task list.
    assertEquals(app.getPackageName(), Kiosk.dpm(app).getLockTaskPackages(Kiosk.admin(app))[0]);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled());
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, app.getSystemService(ActivityManager.class).getLockTaskModeState());
    // The bars are hidden only after this delay, so the flag check must come after the idle.
    ShadowLooper.idleMainLooper(300, MILLISECONDS);   // bars hidden once pinned
    assertTrue((a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
    // With no stored host or screen settings, the launch URL carries build 51, portrait and fs=0.
    assertEquals("https://heypbot.com/app/?apk=51&o=portrait&fs=0", url());
  }

  @Test public void mainFrameErrorRetriesWithBackOff() {
    // Loopback port 1 refuses connections: the host is stored, but every load of it fails.
    p.edit().putString("khost", "http://127.0.0.1:1").apply();
    open();
    assertEquals("http://127.0.0.1:1/app/?apk=51&o=portrait&fs=0", url());
    c.onReceivedError(w, req("http://127.0.0.1:1/a.png", false), null);
    // No placeholder data was loaded, so a failed subresource leaves the page alone.
    assertNull(shadowOf(w).getLastLoadData());   // a subresource: ignored
    // Each retry loads the launch url as it then stands; the new orientation marks the retry.
    String[] o = {"landscape", "auto", "portrait"};
    // Expected waits: the first failure waits 5 s, a second failure in a row doubles that to 10 s,
    // and after a page finishes cleanly the next wait is 5 s again.
    long[] in = {5000, 10000, 5000};
    for (int n = 0; n < 3; n++) {
      if (n == 2) { c.onPageStarted(w, url(), null); c.onPageFinished(w, url()); }   // a real page: back to 5 s
      c.onPageStarted(w, url(), null);
      c.onReceivedError(w, req(url(), true), null);
      // These finishes must not count as a good page, or the 10 s step would drop back to 5 s.
      c.onPageFinished(w, url());   // the failed page and the placeholder finish too
      assertTrue(shadowOf(w).getLastLoadData().data.contains("מתחבר ל-Pbot"));
      // The placeholder page's own start and finish.
      c.onPageStarted(w, "data:text/html,", null); c.onPageFinished(w, "data:text/html,");
      // Changing the orientation now shows whether the retry rebuilt the URL or reused the old
      // one.
      p.edit().putString("o", o[n]).apply();
      // For example, at n = 1 nothing has reloaded at 9900 ms, and the URL with o=auto is there by
      // 10100 ms.
      ShadowLooper.idleMainLooper(in[n] - 100, MILLISECONDS);
      assertFalse(url().contains("o=" + o[n]));
      ShadowLooper.idleMainLooper(200, MILLISECONDS);
      assertTrue(url().contains("o=" + o[n]));
    }
  }

  @Test public void linkRouting() {
    chrome();
    open();
    // Subdomains of the kiosk's own site stay in the WebView.
    assertFalse(route("https://app.heypbot.com/chat"));
    // A host that merely begins with the site's name goes out to the Kiosk.CHROME package.
    assertTrue(route("https://heypbot.com.evil.example/x"));
    assertEquals(Kiosk.CHROME, started().getPackage());
    // The percent-encoded fallback URL is decoded and opened.
    assertTrue(route("intent://x#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Fexample.org%2F;end"));
    assertEquals("https://example.org/", started().getDataString());
    // A pbot intent link applies the screen settings in place: both are stored and the orientation
    // changes at once.
    assertTrue(route("intent://screen?o=landscape&fs=1#Intent;scheme=pbot;end"));
    assertEquals("landscape", p.getString("o", null));
    assertTrue(p.getBoolean("fs", false));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    assertTrue(route("pbot://bt"));
    assertEquals(BtPermActivity.class.getName(), started().getComponent().getClassName());
    assertTrue(route("pbot://blsetup"));
    assertEquals(BlSetupActivity.class.getName(), started().getComponent().getClassName());
    // Disabling the component first lets the next assert show that the perms link re-applied the
    // policy.
    app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, KioskActivity.class),
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    assertTrue(route("pbot://perms"));   // re-applies the policy
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled());
    // another scheme: its app is allowed under lock task, then opened
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo(); ri.activityInfo.packageName = "com.example.dialer"; ri.activityInfo.name = "Dial";
    // Makes tel: links resolve to a made-up app, so routing has a package to allow.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")), ri);
    assertTrue(route("tel:123"));
    assertEquals("tel:123", started().getDataString());
    assertTrue(Arrays.asList(Kiosk.dpm(app).getLockTaskPackages(Kiosk.admin(app))).contains("com.example.dialer"));
    // Clears the queue so that started() below sees only what the next link starts.
    shadowOf(app).clearNextStartedActivities();
    assertTrue(route("intent://x#Intent;end"));   // no fallback: the page stays, nothing opens
    assertNull(started());
  }

  /**
   * A page permission request from origin for one resource; grant and deny only record the answer
   * in log.
   */
  static PermissionRequest ask(List<String> log, String origin, String res) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return new String[]{res}; }
      @Override public void grant(String[] r) { log.add("grant"); }
      @Override public void deny() { log.add("deny"); }
    };
  }
  // Answers the pending runtime permission request as the system does.
  void answer(int... res) {
    // Robolectric carries the runtime permission request as an activity started for result, and
    // this answers it. With no results given, no names are sent either, as when the dialog is
    // interrupted.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, res.length == 0 ? new String[0] : shadowOf(a).getLastRequestedPermission().requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
  }

  @Test public void pagePermissions() {
    open();
    WebChromeClient ch = shadowOf(w).getWebChromeClient();
    List<String> log = new ArrayList<>();
    String ours = "https://heypbot.com", mic = PermissionRequest.RESOURCE_AUDIO_CAPTURE, cam = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    // A request from another origin is denied without any request to the system.
    ch.onPermissionRequest(ask(log, "https://evil.example", mic));
    ch.onPermissionRequest(ask(log, ours, mic));
    // The system request is posted to the main looper, so the looper must run before it can be
    // answered.
    ShadowLooper.idleMainLooper();
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    answer(PackageManager.PERMISSION_GRANTED);
    ch.onPermissionRequest(ask(log, ours, cam));
    ShadowLooper.idleMainLooper();
    answer(PackageManager.PERMISSION_DENIED);
    ch.onPermissionRequest(ask(log, ours, cam));
    ShadowLooper.idleMainLooper();
    answer();   // interrupted: no results
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // With RECORD_AUDIO already held, the request is granted without asking the system.
    ch.onPermissionRequest(ask(log, ours, mic));   // already allowed: granted at once
    ShadowLooper.idleMainLooper();
    // The five outcomes in order: other origin, microphone granted, camera refused, camera
    // interrupted, microphone already held.
    assertEquals(List.of("deny", "grant", "deny", "deny", "grant"), log);

    // Geolocation is allowed for the own origin but not retained, while another origin gets
    // false/false.
    ch.onGeolocationPermissionsShowPrompt(ours, (o, ok, keep) -> log.add(ok + "/" + keep));
    ch.onGeolocationPermissionsShowPrompt("https://evil.example", (o, ok, keep) -> log.add(ok + "/" + keep));
    assertEquals(List.of("true/false", "false/false"), log.subList(5, 7));

    Uri[][] got = {null};
    // Returning true means the kiosk has taken the chooser and will call back with the picks.
    assertTrue(ch.onShowFileChooser(w, v -> got[0] = v, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }));
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    // Multiple mode adds EXTRA_ALLOW_MULTIPLE to the picker intent.
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Picks come back through ClipData, and every item must reach the callback in order.
    ClipData picks = ClipData.newRawUri("", Uri.parse("content://m/1"));
    picks.addItem(new ClipData.Item(Uri.parse("content://m/2")));
    Intent data = new Intent(); data.setClipData(picks);
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
    assertArrayEquals(new Uri[]{Uri.parse("content://m/1"), Uri.parse("content://m/2")}, got[0]);
  }

  @Test public void signInHandoffAndTokenKeep() throws Exception {
    // Port 0 lets the server take a free port.
    PbotServer s = PbotServer.start(0);
    ServiceController<SenseService> sense = null;
    try {
      // khost and h both point at the test server, and t starts out as a token taken from it.
      p.edit().putString("khost", s.origin()).putString("t", s.claim()).putString("h", s.origin()).apply();
      // The sense service is created first, so a token the page hands over has a /link to go to.
      sense = Robolectric.buildService(SenseService.class).create();
      open();
      String launch = url();
      // The page has no token: the kiosk's is traded for a handoff code. (keepToken reads only our
      // own site, so with the WebView on about:blank the last script run is signIn's.)
      w.loadUrl("about:blank");
      // Only the launch page's start and finish are played, so the last script run is the sign-in
      // check.
      c.onPageStarted(w, launch, null); c.onPageFinished(w, launch);
      // "0" is the script's answer when the page holds no token; the kiosk then trades its own
      // token for a handoff code and reloads with that code.
      shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
      await(() -> url().startsWith(launch + "&handoff="));

      // The signed-in page holds a new token: it goes to the sense service's /link.
      c.onPageStarted(w, url(), null); c.onPageFinished(w, url());
      // nanoTime makes the token unique, so the wait below cannot pass on an older value.
      String fresh = "tok." + System.nanoTime();
      shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + fresh + "\"");
      // The new token is stored, together with the host in h and the agent flag.
      await(() -> fresh.equals(p.getString("t", null)));
      assertEquals(s.origin(), p.getString("h", null));
      assertTrue(p.getBoolean("agent", false));

      // The kiosk goes while a trade is on its way: its answer finds no page, and nothing breaks.
      p.edit().putString("t", s.claim()).apply();
      open();
      w.loadUrl("about:blank");
      c.onPageStarted(w, launch, null); c.onPageFinished(w, launch);
      shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
      // The activity is destroyed while the trade is still on its way, so its answer comes back to
      // no page.
      ac.pause().stop().destroy();
      // Waits until no thread with the sign-in name is left, then runs whatever it posted; the
      // test passes if nothing throws.
      await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("pbot-kiosk-signin")));
      ShadowLooper.idleMainLooper();
    } finally {
      if (sense != null) sense.destroy();
      s.stop();
    }
  }

  @Test public void jsBridge() throws Exception {
    // ww1 preset to 3 comes back as heard in wakeStats.
    p.edit().putInt("ww1", 3).apply();
    // RECORD_AUDIO is granted so that wake is able to start WakeWord.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ServiceController<SenseService> sense = Robolectric.buildService(SenseService.class).create();
    try {
      open();
      KioskActivity.Bridge b = (KioskActivity.Bridge) shadowOf(w).getJavascriptInterface("PbotKiosk");
      // On a page outside the own site, on and apk still answer, but wake, wakeStats, sense and
      // release do nothing.
      c.onPageStarted(w, "https://evil.example/", null);   // another site: no actions, no reads
      assertTrue(b.on());
      assertEquals(51, b.apk());
      assertFalse(b.wake(true));
      assertEquals("null", b.wakeStats());
      assertEquals("null", b.sense("/sense"));
      b.release();
      ShadowLooper.idleMainLooper();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());

      c.onPageStarted(w, "https://heypbot.com/app/", null);
      // Clears the started services, so the next one taken is the one wake starts.
      shadowOf(app).clearStartedServices();
      assertTrue(b.wake(true));
      assertEquals(WakeWord.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
      assertEquals("{\"heard\":3,\"yes\":0}", b.wakeStats());
      // sense passes /sense to the sense service and returns its JSON, which marks the kiosk.
      assertTrue(new JSONObject(b.sense("/sense")).getBoolean("kiosk"));
      // Other paths, here /link, answer "null" even on the own site.
      assertEquals("null", b.sense("/link?t=x"));
      b.release();
      ShadowLooper.idleMainLooper();
      // On the own site, release opens the release dialog.
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    } finally { sense.destroy(); }
  }

  // Types a code into the release dialog and returns the toast it ends in.
  String pin(String code) throws InterruptedException {
    // If the last dialog is no longer showing, askRelease opens a new one before the code is
    // typed.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    if (!d.isShowing()) { a.askRelease(); d = ShadowAlertDialog.getLatestAlertDialog(); }
    ((EditText) shadowOf(d).getView()).setText(code);
    // The toast count before the click, so the wait ends only on a new toast.
    int n = ShadowToast.shownToastCount();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> ShadowToast.shownToastCount() > n);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test public void releaseByCornerHoldAndPin() throws Exception {
    PbotServer s = PbotServer.start(0), fresh = PbotServer.start(0);
    try {
      p.edit().putString("khost", s.origin()).apply();
      open();
      // A finger goes down at (10, 10) and stays there; no further events follow.
      a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
      // At 4.9 s there is no dialog yet, and by 5.1 s it shows, so the hold takes 5 s.
      ShadowLooper.idleMainLooper(4900, MILLISECONDS);
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      ShadowLooper.idleMainLooper(200, MILLISECONDS);
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

      // Without a token even the server's pin is refused.
      assertEquals("קוד שגוי", pin(s.pin));   // no token: only the recovery code is checked
      p.edit().putString("t", s.claim()).apply();
      // Three wrong codes get 403 each, and the fourth try is turned away with 429 even with the
      // right pin.
      for (int i = 0; i < 3; i++) assertEquals("קוד שגוי", pin("4321"));   // 403
      assertEquals("יותר מדי ניסיונות – נסו שוב בעוד 10 דקות", pin(s.pin));   // 429
      p.edit().putString("khost", "http://127.0.0.1:1").apply();
      // With the host unreachable, the toast reports that there is no connection.
      assertEquals("אין חיבור – קוד השחרור עובד גם בלי רשת", pin(s.pin));
      // A fresh server with no failed tries behind it, whose pin releases the kiosk.
      p.edit().putString("khost", fresh.origin()).putString("t", fresh.claim()).apply();
      assertEquals("✅ מצב קיוסק שוחרר – הקונסולה מכשיר רגיל שוב", pin(fresh.pin));
      // Release ends device ownership, finishes the kiosk and starts LauncherActivity.
      assertFalse(Kiosk.on(app));
      assertTrue(a.isFinishing());
      assertEquals(LauncherActivity.class.getName(), started().getComponent().getClassName());
    } finally { s.stop(); fresh.stop(); }
  }

  @Test public void downloads() throws Exception {
    chrome();
    p.edit().putString("khost", "http://127.0.0.1:1").apply();
    open();
    shadowOf(app).clearNextStartedActivities();
    // Updater.status is static and outlives each test, so it is reset here to make the change
    // visible.
    Updater.status = "idle";
    // An apk link on the kiosk host goes to Updater, not to any activity.
    shadowOf(w).getDownloadListener().onDownloadStart("http://127.0.0.1:1/android/pbot.apk", "", "", "", 1);
    assertNull(started());
    // Updater sets its status from its own thread; any value other than idle shows that a check
    // began.
    await(() -> !"idle".equals(Updater.status));   // the updater took it
    // Any other download opens in the Kiosk.CHROME package.
    shadowOf(w).getDownloadListener().onDownloadStart("https://example.org/menu.pdf", "", "", "application/pdf", 1);
    assertEquals(Kiosk.CHROME, started().getPackage());
  }
}
