package il.co.lorvitro.pbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.net.Uri;
import android.provider.Settings;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

// pbot:// links (ScreenActivity), the permission steps (PermsActivity) and BtPermActivity.
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
  final android.app.Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences p = LauncherActivity.prefs(app);

  // Opens a link as the system does and returns what it started (null for nothing).
  Intent open(String link) {
    // Only create runs, so ScreenActivity must act on the link and finish inside onCreate.
    Activity a = Robolectric.buildActivity(ScreenActivity.class,
      new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
    assertTrue(link, a.isFinishing());
    return shadowOf(app).getNextStartedActivity();
  }
  String cls(Intent i) { return i.getComponent().getClassName(); }

  @Test public void deepLinks() {
    // A join whose h names another host is ignored entirely.
    assertNull(open("pbot://join?c=ABCD1234&h=evil.example"));   // not our host: nothing kept
    assertNull(p.getString("jc", null));
    // With the own host, join opens setup, keeps the code in jc and marks setup active.
    assertEquals(SetupActivity.class.getName(), cls(open("pbot://join?c=ABCD1234&h=heypbot.com")));
    assertEquals("ABCD1234", p.getString("jc", null));
    assertTrue(Setup.active(app));
    // With sdone set, setup still opens on request and becomes active again.
    p.edit().putString("sdone", "1").apply();
    assertEquals(SetupActivity.class.getName(), cls(open("pbot://setup")));
    assertTrue(Setup.active(app));
    Intent h = open("pbot://home");
    assertTrue(h.getAction().equals(Intent.ACTION_MAIN) && h.hasCategory(Intent.CATEGORY_HOME));
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, open("pbot://perm").getAction());
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, open("pbot://overlay").getAction());
    assertEquals(BtPermActivity.class.getName(), cls(open("pbot://bt")));
    assertEquals(BlSetupActivity.class.getName(), cls(open("pbot://blsetup")));
    Intent pm = open("pbot://perms?only=write");
    assertEquals(PermsActivity.class.getName(), cls(pm));
    assertEquals("write", pm.getData().getQueryParameter("only"));
    Intent l = open("pbot://screen?o=landscape&fs=1");
    assertEquals(LauncherActivity.class.getName(), cls(l));
    // CLEAR_TASK starts the launcher in a fresh task.
    assertTrue((l.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertEquals("landscape", p.getString("o", null));
    assertTrue(p.getBoolean("fs", false));
    open("pbot://screen?o=sideways");   // unknown orientation and no fs: both kept
    assertEquals("landscape", p.getString("o", null));
    assertTrue(p.getBoolean("fs", false));

    // As device owner: join brings the kiosk forward and setup is left alone.
    shadowOf(Kiosk.dpm(app)).setDeviceOwner(Kiosk.admin(app));
    // As device owner, join brings up the kiosk and still keeps the code, while setup starts
    // nothing.
    assertEquals(KioskActivity.class.getName(), cls(open("pbot://join?c=EFGH5678")));
    assertEquals("EFGH5678", p.getString("jc", null));
    assertNull(open("pbot://setup"));
  }

  @Test public void permissionWalk() {
    // Every step in turn; a step that opens a settings screen moves on when the user comes back.
    ActivityController<PermsActivity> c = Robolectric.buildActivity(PermsActivity.class).setup();
    PermsActivity a = c.get();
    // The first step asks for the Bluetooth permissions with request code 8.
    assertEquals(8, shadowOf(a).getLastRequestedPermission().requestCode);
    shadowOf(app).clearNextStartedActivities();
    c.pause();   // under the permission dialog: the result comes, then the activity resumes
    shadowOf(app).grantPermissions(BleKit.perms());
    // new int[4] holds four zeros, and zero is PERMISSION_GRANTED, so all four count as granted.
    a.onRequestPermissionsResult(8, BleKit.perms(), new int[4]);
    c.resume();
    // radio off -> turn it on, and only that screen opens
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    assertNull(shadowOf(app).getNextStartedActivity());
    List<String> seen = new ArrayList<>();
    // At most nine returns. Each pause and resume stands for coming back from the screen the last
    // step opened, and the loop ends once the walk finishes.
    for (int n = 0; n < 9 && !a.isFinishing(); n++) {
      c.pause().resume();
      Intent i = shadowOf(app).getNextStartedActivity();
      if (i != null) seen.add(i.getAction());
    }
    assertTrue(a.isFinishing());
    // location and write settings already allowed -> skipped
    assertEquals(List.of(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN), seen.subList(0, 2));
    // Once the last step is done, the sense service is started.
    assertEquals(SenseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  PermsActivity only(String step) {
    return Robolectric.buildActivity(PermsActivity.class,
      new Intent().setData(Uri.parse("pbot://perms?only=" + step))).setup().get();
  }

  @Test public void permsOnlyOneStep() {
    // The app step opens the app's details screen and finishes at once, without waiting for a
    // return.
    PermsActivity a = only("app");
    assertTrue(a.isFinishing());
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    // only=bt goes straight to the permission request with code 8.
    assertEquals(8, shadowOf(only("bt")).getLastRequestedPermission().requestCode);
    ActivityController<PermsActivity> c = Robolectric.buildActivity(PermsActivity.class,
      new Intent().setData(Uri.parse("pbot://perms?only=overlay"))).setup();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    shadowOf(app).clearNextStartedActivities();
    c.pause().resume();   // back from the settings screen: done, no other step asked
    assertTrue(c.get().isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test public void btPermission() {
    BtPermActivity a = Robolectric.buildActivity(BtPermActivity.class).setup().get();
    assertArrayEquals(BleKit.perms(), shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertFalse(a.isFinishing());
    shadowOf(app).grantPermissions(BleKit.perms());
    // Request code 7 here, where PermsActivity uses 8.
    a.onRequestPermissionsResult(7, BleKit.perms(), new int[4]);
    // With the permissions granted but the radio off, it asks to turn the radio on and finishes.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    assertTrue(a.isFinishing());
    // permissions there and the radio on: nothing to ask
    shadowOf(app).clearNextStartedActivities();
    // The radio is on this time, so only the permissions could still be missing.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    assertTrue(Robolectric.buildActivity(BtPermActivity.class).setup().get().isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
