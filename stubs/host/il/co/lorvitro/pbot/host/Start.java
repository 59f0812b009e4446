// The start (the host's part, standing in for a tablet): runs the app under Robolectric with the Pbot
// server stand-in on loopback, creates what the app starts, and runs typed host commands (adb's and the system's).
package il.co.lorvitro.pbot.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class Start {
  public static void main(String[] args) {
    org.junit.runner.Result r = JUnitCore.runClasses(Tablet.class);
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  @org.robolectric.annotation.Config(shadows = {Adbd.ShadowSSLSockets.class, Adbd.ShadowNsd.class, OwnerShadow.class})
  public static class Tablet {
    static final String PKG = "il.co.lorvitro.pbot";
    final Map<String, ActivityController<? extends Activity>> acts = new HashMap<>();
    final Map<String, ServiceController<? extends Service>> svcs = new HashMap<>();
    final Map<String, String> notes = new HashMap<>();
    Application app;
    Adbd adbd;
    Activity top;
    ActivityController<? extends Activity> asking;   // the activity under the permission dialog
    String screen = "";
    Boolean lit;
    int broadcasts, startId;

    @Test public void tablet() throws Exception {
      ShadowLog.stream = System.out;
      app = RuntimeEnvironment.getApplication();
      PbotServer server = PbotServer.start(Integer.getInteger("pbot.port", 8080));
      System.out.println("host: Pbot server stand-in at " + server.origin() + " (control side: " + server.origin() + "/stub/)");
      adbd = Adbd.start();                                   // the tablet's adbd, with one account on the device
      adbd.accounts.put("owner@gmail.com", "com.google");
      BlockingQueue<String> typed = new LinkedBlockingQueue<>();
      Thread t = new Thread(() -> {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
          for (String l; (l = r.readLine()) != null; ) typed.add(l);
        } catch (Exception ignored) { }
        typed.add("quit");
      }, "host-stdin");
      t.setDaemon(true); t.start();
      command("am broadcast -n " + PKG + "/.KioskOff --es do testhost --es url " + server.origin());
      app.startActivity(app.getPackageManager().getLaunchIntentForPackage(PKG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      long last = System.nanoTime();
      while (true) {
        String c = typed.poll(50, TimeUnit.MILLISECONDS);
        if (c != null && c.trim().equals("quit")) break;
        if (c != null && !c.isBlank()) {
          System.out.println("> " + c.trim());
          try { command(c.trim()); } catch (Exception e) { System.out.println("host: " + e); }
          broadcasts = shadowOf(app).getBroadcastIntents().size();   // not the host's own
        }
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));   // the app's clock runs in real time
        last = now;
        while (started()) shadowOf(Looper.getMainLooper()).idle();
        shows();
      }
      server.stop();
    }

    /** Creates each activity and service the app started since the last look, and prints its broadcasts. */
    boolean started() {
      List<Intent> a = new ArrayList<>(), s = new ArrayList<>();
      for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) a.add(i);
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) s.add(i);
      Collections.reverse(a); Collections.reverse(s);   // most recent came first
      for (Intent i : a) activity(i);
      for (Intent i : s) service(i);
      List<Intent> b = shadowOf(app).getBroadcastIntents();
      for (; broadcasts < b.size(); broadcasts++) System.out.println("host: broadcast " + b.get(broadcasts).toUri(0));
      return !a.isEmpty() || !s.isEmpty();
    }

    /** Prints what the user would now see: the screen going on or off, notifications, the top activity's text. */
    void shows() {
      boolean on = app.getSystemService(android.os.PowerManager.class).isInteractive();
      if (lit != null && lit != on) System.out.println("host: the screen turns " + (on ? "on" : "off"));
      lit = on;
      for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
        String k = n.getChannelId() + "/" + n.extras.getCharSequence(Notification.EXTRA_TITLE), t = k + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (!t.equals(notes.put(k, t))) System.out.println("host: notification " + t);
      }
      String s = top == null || top.isFinishing() ? "" : texts(top.getWindow().getDecorView(), new StringBuilder()).toString();
      if (!s.equals(screen) && !s.isEmpty()) System.out.println("host: " + top.getLocalClassName() + " shows:" + s);
      screen = s;
    }

    static StringBuilder texts(android.view.View v, StringBuilder b) {
      if (v.getVisibility() != android.view.View.VISIBLE) return b;
      if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
        b.append(" [").append(((android.widget.TextView) v).getText()).append("]");
      if (v instanceof android.view.ViewGroup)
        for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) texts(((android.view.ViewGroup) v).getChildAt(k), b);
      return b;
    }

    @SuppressWarnings("unchecked")
    void activity(Intent i) {
      ComponentName cn = i.getComponent();
      if (cn == null) {
        android.content.pm.ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        if (r != null) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
      }
      if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) && top != null) {
        asking = acts.get(top.getClass().getName()).pause();   // the dialog covers it, as on a tablet
        System.out.println("host: permission dialog " + java.util.Arrays.toString(i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + ": allow | deny");
        return;
      }
      if (cn == null || !PKG.equals(cn.getPackageName())) {
        System.out.println("host: " + (i.getData() != null ? "browser opens " + i.getData() + (i.getPackage() != null ? " in " + i.getPackage() : "")
          : "no activity for " + i.toUri(0)));
        return;
      }
      try {
        ActivityController<? extends Activity> old = acts.get(cn.getClassName());
        // a live one gets the intent as Android hands it over (paused around it): single-task/top, or brought forward by the flags
        boolean reuse = app.getPackageManager().getActivityInfo(cn, 0).launchMode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE
          || (i.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        if (old != null && !old.get().isFinishing() && !old.get().isDestroyed() && reuse && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
          System.out.println("host: new intent to " + cn.getShortClassName() + " " + i.toUri(0));
          old.pause().newIntent(i).resume();
          top = old.get();
          return;
        }
        System.out.println("host: starts " + cn.getShortClassName() + " " + i.toUri(0));
        ActivityController<? extends Activity> c =
          Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), i).setup();
        acts.put(cn.getClassName(), c);
        top = c.get();
        if (c.get().isFinishing()) { c.pause().stop().destroy(); System.out.println("host: " + cn.getShortClassName() + " finished"); }
      } catch (Throwable e) { System.out.println("host: " + cn.getShortClassName() + " failed: " + e); e.printStackTrace(System.out); }
    }

    @SuppressWarnings("unchecked")
    void service(Intent i) {
      ComponentName cn = i.getComponent();
      if (cn == null) { System.out.println("host: no service for " + i.toUri(0)); return; }
      try {
        ServiceController<? extends Service> c = svcs.get(cn.getClassName());
        System.out.println("host: " + (c == null ? "starts " : "start command to ") + cn.getShortClassName() + " " + i.toUri(0));
        if (c == null) {
          c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), i).create();
          svcs.put(cn.getClassName(), c);
        }
        c.withIntent(i).startCommand(0, ++startId);
      } catch (Throwable e) { System.out.println("host: " + cn.getShortClassName() + " failed: " + e); e.printStackTrace(System.out); }
    }

    /** One typed host command, run on the main thread. */
    void command(String line) throws Exception {
      List<String> w = new ArrayList<>();
      Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
      while (m.find()) w.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
      String c = String.join(" ", w.subList(0, Math.min(2, w.size())));
      if (c.equals("am start")) {
        app.startActivity(intent(w).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } else if (c.equals("am broadcast")) {
        app.sendOrderedBroadcast(intent(w), null, new BroadcastReceiver() {
          @Override public void onReceive(Context x, Intent r) { System.out.println("host: broadcast result " + getResultCode() + " data=\"" + getResultData() + "\""); }
        }, null, Activity.RESULT_OK, null, null);
      } else if (c.equals("pm grant")) {
        // Only the last word is used: the package that real pm grant takes is ignored, and the
        // permission always goes to this app.
        shadowOf(app).grantPermissions(w.get(w.size() - 1));
        System.out.println("host: granted " + w.get(w.size() - 1));
      } else if (c.equals("dpm set-device-owner")) {
        // Real dpm set-device-owner takes the admin component as its argument. Here any argument
        // is ignored and this package's AdminReceiver is always set, also as an active admin.
        ComponentName admin = new ComponentName(PKG, PKG + ".AdminReceiver");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        System.out.println("host: device owner " + admin.flattenToShortString());
        app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_DEVICE_OWNER_CHANGED).setComponent(admin));
      } else if (c.equals("settings put") && w.size() >= 5) {
        // Real settings put rejects a namespace other than global, secure or system. Here any
        // other word writes to the System table.
        boolean ok = w.get(2).equals("global") ? Settings.Global.putString(app.getContentResolver(), w.get(3), w.get(4))
          : w.get(2).equals("secure") ? Settings.Secure.putString(app.getContentResolver(), w.get(3), w.get(4))
          : Settings.System.putString(app.getContentResolver(), w.get(3), w.get(4));
        System.out.println("host: settings " + w.get(2) + " " + w.get(3) + "=" + w.get(4) + (ok ? "" : " failed"));
        if (w.get(3).equals("adb_wifi_enabled") && w.get(4).equals("1")) adbd.announce();
      } else if ((c.equals("allow") || c.equals("deny")) && asking != null) {
        // the user's answer in the dialog: the result reaches the activity, which then resumes
        org.robolectric.shadows.ShadowActivity.PermissionsRequest q = shadowOf(asking.get()).getLastRequestedPermission();
        int[] g = new int[q.requestedPermissions.length];
        if (c.equals("allow")) shadowOf(app).grantPermissions(q.requestedPermissions); else java.util.Arrays.fill(g, android.content.pm.PackageManager.PERMISSION_DENIED);
        asking.get().onRequestPermissionsResult(q.requestCode, q.requestedPermissions, g);
        asking.resume(); asking = null;
        System.out.println("host: " + (c.equals("allow") ? "allowed " : "denied ") + java.util.Arrays.toString(q.requestedPermissions));
      } else if (line.equals("svc bluetooth enable") || line.equals("svc bluetooth disable")) {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(line.endsWith("enable"));
        System.out.println("host: Bluetooth " + (line.endsWith("enable") ? "on" : "off"));
      } else if (c.startsWith("reply ")) {
        reply(w.get(1));
      } else if (c.equals("account add") && w.size() >= 4) {
        adbd.accounts.put(w.get(2), w.get(3));
        System.out.println("host: account " + w.get(2) + " (" + w.get(3) + ") added");
      } else if (c.equals("account rm") && w.size() >= 3) {
        System.out.println("host: account " + w.get(2) + (adbd.accounts.remove(w.get(2)) != null ? " removed" : " not found"));
      } else if (c.equals("user add") && w.size() >= 3) {
        System.out.println("host: user " + adbd.addUser(w.get(2)) + " (" + w.get(2) + ") added");
      } else if (c.equals("user rm") && w.size() >= 3) {
        System.out.println("host: user " + w.get(2) + (adbd.users.remove(Integer.valueOf(w.get(2))) != null ? " removed" : " not found"));
      } else {
        System.out.println("host: commands: am start -d URI | -n .Activity, am broadcast -n " + PKG
          + "/.KioskOff --es do status (--es/--ez/--ei), pm grant PERMISSION, dpm set-device-owner, allow | deny,"
          + " svc bluetooth enable|disable, settings put global|system KEY VALUE, reply CODE, account add NAME TYPE, account rm NAME,"
          + " user add NAME, user rm ID, quit");
      }
    }

    /** am's intent arguments: -a, -d, -n, -c, --es, --ez, --ei. A -d alone means VIEW. */
    Intent intent(List<String> w) {
      Intent i = new Intent();
      // Real am rejects an unknown option. Here it is skipped together with the word after it, and
      // a trailing lone option is dropped.
      for (int k = 2; k < w.size() - 1; k++) {
        String o = w.get(k), v = w.get(++k);
        if (o.equals("-a")) i.setAction(v);
        else if (o.equals("-d")) i.setData(Uri.parse(v));
        else if (o.equals("-c")) i.addCategory(v);
        else if (o.equals("-n")) i.setComponent(ComponentName.unflattenFromString(v.startsWith(".") ? PKG + "/" + v : v));
        else if (o.equals("--es")) i.putExtra(v, w.get(++k));
        else if (o.equals("--ez")) i.putExtra(v, Boolean.parseBoolean(w.get(++k)));
        else if (o.equals("--ei")) i.putExtra(v, Integer.parseInt(w.get(++k)));
      }
      if (i.getAction() == null && i.getData() != null && i.getComponent() == null) i.setAction(Intent.ACTION_VIEW);
      return i;
    }

    /** The quick reply typed into the setup notification: its action's intent with the RemoteInput results. */
    void reply(String code) throws Exception {
      for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
        for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
          if (a.getRemoteInputs() == null) continue;
          Bundle b = new Bundle();
          for (RemoteInput r : a.getRemoteInputs()) b.putCharSequence(r.getResultKey(), code);
          Intent fill = new Intent();
          RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, b);
          a.actionIntent.send(app, 0, fill);
          System.out.println("host: replied " + code + " to \"" + a.title + "\"");
          return;
        }
      }
      System.out.println("host: no notification to reply to");
    }
  }
}
