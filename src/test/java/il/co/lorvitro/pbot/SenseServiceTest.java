/*
 * Drives SenseService under Robolectric through real loopback sockets on its fixed PORT, with a
 * PbotServer as the remote origin and shadowed sensor, power, app-ops and device-policy services.
 * Each test builds the service with create(). stop() destroys the service and the server, then
 * waits until the port can be bound again. Commands reach the service in two ways: as raw HTTP
 * GETs sent by http(), or as JSON queued on the server. The tests poll with until(), which idles
 * the main looper between checks so that work posted there runs. The asserted state is read from
 * the preferences given by LauncherActivity.prefs, from intents of started activities and from
 * system settings.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import il.co.lorvitro.pbot.host.OwnerShadow;
import il.co.lorvitro.pbot.host.PbotServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SenseServiceTest {
  Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit makes a new instance per test and Robolectric a new application, so these are fetched
   * anew for every test.
   */
  SharedPreferences prefs = LauncherActivity.prefs(app);
  ServiceController<SenseService> sc;
  PbotServer srv;

  // a closed ServerSocket lets go of its port only once its accept() returns: wait for that
  @Before public void free() throws Exception {
    // Retries every 50 ms and rethrows the BindException after 102 failed attempts, about five
    // seconds. A successful bind is closed at once by try-with-resources and returns.
    for (int i = 0; ; i++)
      try (ServerSocket x = new ServerSocket(SenseService.PORT, 1, InetAddress.getByName("127.0.0.1"))) { return; }
      catch (java.net.BindException e) { if (i > 100) throw e; Thread.sleep(50); }
  }
  @After public void stop() throws Exception {
    // free() runs last so that the next test's service finds the port bindable even after a failed
    // test.
    if (sc != null) sc.destroy();
    if (srv != null) srv.stop();
    free();
  }

  // the server stand-in as the test origin; linked = with its host and a claimed token
  void server(boolean linked) {
    srv = PbotServer.start(0);
    prefs.edit().putString("khost", srv.origin()).apply();
    // With linked false only khost is written, so the link test must hand over h and the token
    // itself through /link.
    if (linked) prefs.edit().putString("h", srv.origin()).putString("t", srv.claim()).apply();
  }
  void owner() {
    shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
  }

  // a request to the local API; the whole raw answer
  static String http(String path, String origin) throws Exception {
    // Connects up to 52 times, 100 ms apart, because the service may not be listening yet right
    // after create().
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", SenseService.PORT)) {
        s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n" + (origin != null ? "Origin: " + origin + "\r\n" : "") + "\r\n")
            .getBytes(StandardCharsets.UTF_8));
        // The request has no Connection header and readAllBytes reads to end of stream, so this
        // returns only once the service closes the socket after answering.
        return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      } catch (java.net.ConnectException e) { if (i > 50) throw e; Thread.sleep(100); }
    }
  }
  // the state answered to the kiosk page's own origin (the launchUrl's site)
  JSONObject state(String path) throws Exception {
    String r = http(path, Kiosk.site(app));
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    // The body starts after the first blank line, found at the first CRLF CRLF.
    return new JSONObject(r.substring(r.indexOf("\r\n\r\n") + 4));
  }

  Sensor sensor(int type) {
    Sensor s = ShadowSensor.newInstance(type);
    // The proximity tests send 0 for a near reading and 5, this maximum, for a far one.
    shadowOf(s).setMaximumRange(5);
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(s);
    return s;
  }
  void feel(Sensor s, float v) {
    shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{v}).build());
  }

  static void until(BooleanSupplier c) throws InterruptedException {
    // Gives up after 300 polls of 50 ms each, about 15 seconds of wall time.
    for (int i = 0; !c.getAsBoolean(); i++) { assertTrue("timed out", i < 300); ShadowLooper.idleMainLooper(); Thread.sleep(50); }
  }
  Intent started(Predicate<Intent> p) throws InterruptedException {
    Intent[] f = {null};
    // Drains started activities until one matches. Non-matching intents are consumed and lost, but
    // intents started after the match stay queued for the next call.
    until(() -> { for (Intent i; f[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) if (p.test(i)) f[0] = i; return f[0] != null; });
    return f[0];
  }
  /**
   * Intents without an explicit component never match.
   */
  static Predicate<Intent> of(Class<?> c) { return i -> i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()); }

  @Test public void localApiAnswersOwnOriginsAndTakesTheLink() throws Exception {
    server(false);
    sc = Robolectric.buildService(SenseService.class).create();
    for (String o : new String[]{null, "https://evil.example", "http://heypbot.com", "https://heypbot.com.evil.example"})
      assertTrue(o, http("/", o).startsWith("HTTP/1.1 403"));
    assertTrue(http("/", srv.origin()).contains("Access-Control-Allow-Origin: " + srv.origin()));
    String t = srv.claim();
    // The token is valid but the host is foreign, so the service must stay unlinked.
    assertFalse(state("/link?t=" + t + "&h=https://evil.example").getBoolean("listen"));   // foreign host not kept
    // the page's token and host; agent=1 switches the home agent on, agent=0 off
    JSONObject s = state("/link?t=" + t + "&h=" + srv.origin() + "&agent=1");
    assertTrue(s.getBoolean("listen"));
    assertFalse(s.isNull("agent"));
    assertEquals(t, prefs.getString("t", null));
    assertTrue(state("/link?t=" + t + "&h=" + srv.origin() + "&agent=0").isNull("agent"));
    assertFalse(prefs.getBoolean("agent", true));
    // Updater.status is static and outlives a test, so it is reset to detect that /update changed
    // it.
    Updater.status = "idle";
    state("/update");
    until(() -> !"idle".equals(Updater.status));
    assertTrue(state("/awake").getBoolean("listen"));
  }

  @Test @Config(shadows = OwnerShadow.class)
  public void serverCommandsByLongPoll() throws Exception {
    server(true);
    owner();
    sc = Robolectric.buildService(SenseService.class).create();
    srv.queue("app", "{\"do\":\"open\",\"url\":\"https://heypbot.com/tv\"}");
    Intent i = started(x -> Intent.ACTION_VIEW.equals(x.getAction()));
    assertEquals(Kiosk.CHROME, i.getPackage());
    assertEquals("https://heypbot.com/tv", i.getDataString());
    srv.queue("app", "{\"do\":\"home\"}");
    assertTrue(started(of(KioskActivity.class)).getBooleanExtra("reload", false));
    srv.queue("app", "{\"do\":\"screenoff\"}");
    until(() -> prefs.getBoolean("night", false));
    // Reported as non-interactive, so screenon is expected to start WakeActivity rather than only
    // clear night.
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    srv.queue("app", "{\"do\":\"screenon\"}");
    started(of(WakeActivity.class));
    assertFalse(prefs.getBoolean("night", true));
    Updater.status = "idle";
    srv.queue("app", "{\"do\":\"update\"}");
    until(() -> !"idle".equals(Updater.status));
    srv.queue("app", "{\"do\":\"kioskoff\"}");
    started(of(LauncherActivity.class));
    assertFalse(Kiosk.on(app));
  }

  static void touch(View v, int action, long t) {
    MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }
  /**
   * Advances the main looper's clock; with instrumentedPackages the app's SystemClock follows it.
   */
  static void idle(long ms) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }
  static View cover(KioskActivity k) {
    ViewGroup root = (ViewGroup) ((ViewGroup) k.findViewById(android.R.id.content)).getChildAt(0);
    View v = root.getChildAt(root.getChildCount() - 1);
    // The cover is the last child of the content root, and only when its class is exactly View;
    // any subclass counts as no cover.
    return v.getClass() == View.class ? v : null;
  }

  @Test @Config(instrumentedPackages = "il.co.lorvitro.pbot")   // the app's clock follows the looper's
  public void nightModeCoversPeeksAndWakes() throws Exception {
    Sensor prox = sensor(Sensor.TYPE_PROXIMITY);
    server(true);
    owner();
    KioskActivity k = Robolectric.buildActivity(KioskActivity.class).setup().get();
    sc = Robolectric.buildService(SenseService.class).create();
    srv.queue("app", "{\"do\":\"screenoff\"}");
    until(() -> cover(k) != null);
    // a hand near: peek; with the screen off: WakeActivity
    feel(prox, 0f);
    until(() -> cover(k) == null);
    feel(prox, 5f);
    // A far reading first, so the next near reading is a fresh change, now seen with the screen
    // off.
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    feel(prox, 0f);
    started(of(WakeActivity.class));
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
    // dark again a minute after the peek
    idle(61000);
    assertTrue(cover(k) != null);
    // a single tap peeks, and a minute later it is dark again
    long t = SystemClock.uptimeMillis();
    touch(cover(k), MotionEvent.ACTION_DOWN, t);
    touch(cover(k), MotionEvent.ACTION_UP, t + 50);
    idle(500);
    // One tap only lifts the cover; night stays true.
    assertTrue(cover(k) == null && prefs.getBoolean("night", false));
    idle(61000);
    // a double tap wakes: night mode off, no re-darkening
    View c = cover(k);
    t = SystemClock.uptimeMillis();
    touch(c, MotionEvent.ACTION_DOWN, t);
    touch(c, MotionEvent.ACTION_UP, t + 50);
    // A second tap 150 ms after the first makes the double tap.
    touch(c, MotionEvent.ACTION_DOWN, t + 150);
    touch(c, MotionEvent.ACTION_UP, t + 200);
    idle(61000);
    assertTrue(cover(k) == null && !prefs.getBoolean("night", true));
  }

  @Test public void sensorReadingsAndBrightnessBySettingsOrPolicy() throws Exception {
    Sensor light = sensor(Sensor.TYPE_LIGHT), prox = sensor(Sensor.TYPE_PROXIMITY);
    sc = Robolectric.buildService(SenseService.class).create();
    feel(light, 123.4f);
    feel(prox, 0f);
    JSONObject s = state("/");
    // 123.4 lux is answered as the integer 123.
    assertEquals(123, s.getInt("lux"));
    assertTrue(s.getBoolean("near"));
    // allowed to write settings: manual mode, 50% = 128
    assertEquals(50, state("/bright?v=50").getInt("bright"));
    // 50% of the full 0 to 255 range is 127.5, expected as 128.
    assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    // neither the grant nor the kiosk: ignored
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ERRORED);
    s = state("/bright?v=20");
    // With WRITE_SETTINGS errored and no device owner, the earlier 50 stays and write reports
    // false.
    assertEquals(50, s.getInt("bright"));
    assertFalse(s.getBoolean("write"));
    // kiosk: through the device policy, not the settings
    owner();
    assertEquals(20, state("/bright?v=20").getInt("bright"));
    // The setting keeps its 128 while bright reads 20, so the change went through the device
    // policy.
    assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
  }

  // a join link without h is kept for the launchUrl's host and claimed at its https origin
  @Test public void joinWithoutHostIsClaimedAtTheDefaultSite() {
    Setup.join(app, "abcd1234", null);
    String h = prefs.getString("jh", null);
    // jh holds the bare host of the default site, with no scheme.
    assertEquals("heypbot.com", h);
    assertEquals(Kiosk.site(app), Setup.origin(app, h));
  }
}
