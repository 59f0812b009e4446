/*
 * Tests of the KioskOff receiver driven by ordered broadcasts carrying a "do" extra, with each
 * reply read from the broadcast's result data. Before the app owns the device, status reports the
 * kiosk off, apply and off answer "not-owner", and debug and testhost still write their
 * preferences. After ownership is set part-way through, the test applies the policy, opens a
 * KioskActivity and runs pause, resume and off against it. The steps depend on each other in
 * order: pause must come before resume, and off comes last.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import il.co.lorvitro.pbot.host.OwnerShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// Kiosk control by broadcast, as `adb shell am broadcast -n .../.KioskOff --es do ...` sends it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerShadow.class)
public class KioskOffTest {
  final android.app.Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences p = LauncherActivity.prefs(app);

  /**
   * The final receiver captures the result data that KioskOff sets; idling the main looper
   * delivers both receivers, and the reply stays null if none was set.
   */
  String send(Intent i) {
    String[] got = {null};
    app.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent r) { got[0] = getResultData(); }
    }, null, 0, null, null);
    ShadowLooper.idleMainLooper();
    return got[0];
  }
  /**
   * An explicit intent to KioskOff, so only that receiver handles it.
   */
  Intent cmd(String act) { return new Intent(app, KioskOff.class).putExtra("do", act); }
  int lock() { return app.getSystemService(ActivityManager.class).getLockTaskModeState(); }

  @Test public void actions() {
    // status answers "kiosk off" while the app is not device owner.
    assertEquals("kiosk off", send(cmd("status")));
    assertEquals("not-owner", send(cmd("apply")));
    assertEquals("not-owner", send(cmd("off")));
    // debug writes kdebug, which the page reads on its next start.
    assertEquals("debug false (next start of the page)", send(cmd("debug").putExtra("on", false)));
    assertFalse(p.getBoolean("kdebug", true));
    assertEquals("testhost http://127.0.0.1:8080", send(cmd("testhost").putExtra("url", "http://127.0.0.1:8080")));
    assertEquals("http://127.0.0.1:8080", p.getString("khost", null));
    // An empty url clears khost, and the reply shows it as null.
    assertEquals("testhost null", send(cmd("testhost").putExtra("url", "")));
    assertNull(p.getString("khost", null));

    shadowOf(Kiosk.dpm(app)).setDeviceOwner(Kiosk.admin(app));
    // With no action the reply is the same status line, now "kiosk on".
    assertEquals("kiosk on", send(cmd(null)));
    assertEquals("applied", send(cmd("apply")));
    assertEquals(app.getPackageName(), Kiosk.dpm(app).getLockTaskPackages(Kiosk.admin(app))[0]);
    ActivityController<KioskActivity> k = Robolectric.buildActivity(KioskActivity.class).setup();
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lock());

    // pause: unpinned, capped at an hour, and not pinned again on resume while it lasts
    long t0 = System.currentTimeMillis();
    // A request for 500 minutes is capped at 60, and kpause holds the end time, now plus 3,600,000
    // ms, checked to within 5 s.
    assertEquals("paused 60 min", send(cmd("pause").putExtra("min", 500)));
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lock());
    assertTrue(Math.abs(p.getLong("kpause", 0) - t0 - 3600000) < 5000);
    // While the pause lasts, resuming the activity does not pin it again.
    k.pause().resume();
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lock());

    shadowOf(app).clearNextStartedActivities();
    // resume sets kpause to 0 and brings KioskActivity forward; the next resume pins again.
    assertEquals("resumed", send(cmd("resume")));
    assertEquals(0, p.getLong("kpause", -1));
    Intent home = shadowOf(app).getNextStartedActivity();
    assertEquals(KioskActivity.class.getName(), home.getComponent().getClassName());
    k.pause().resume();
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lock());

    // off unpins, turns the kiosk off, disables the KioskActivity component, starts the launcher
    // and finishes the open kiosk activity.
    assertEquals("released", send(cmd("off")));
    assertFalse(Kiosk.on(app));
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lock());
    assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
      .getComponentEnabledSetting(new ComponentName(app, KioskActivity.class)));
    assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(k.get().isFinishing());
  }
}
