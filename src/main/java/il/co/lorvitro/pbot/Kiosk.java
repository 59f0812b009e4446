package il.co.lorvitro.pbot;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

/*
 * Device-owner kiosk controls: lock-task packages, keyguard and status bar,
 * permission grants, and KioskActivity as the persistent home.
 */
public final class Kiosk {
    private Kiosk() {}

    /** Chrome stable package. */
    static final String CHROME = "com.android.chrome";

    static DevicePolicyManager dpm(Context ctx) {
        return ctx.getSystemService(DevicePolicyManager.class);
    }

    /** Device admin component for this app. */
    static ComponentName admin(Context ctx) {
        return new ComponentName(ctx, AdminReceiver.class);
    }

    /** Is PBOT the device owner? */
    static boolean on(Context ctx) {
        try {
            DevicePolicyManager d = dpm(ctx);
            return d != null && d.isDeviceOwnerApp(ctx.getPackageName());
        } catch (Exception e) { return false; }
    }

    /*
     * Recovery PIN check: only the salted SHA-256 of the PIN's digits is kept,
     * and it is compared in constant time.
     */
    private static final String RECOVERY = "7eabd8eae8d4c9c7ab2baf42db0d07ba624ae3dda456676a30f36d844503d2e5";

    static boolean recoveryOk(String pin) {
        if (pin == null) return false;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("pbot-kiosk:" + pin.replaceAll("\\D", "")).getBytes("UTF-8"));
            StringBuilder got = new StringBuilder();
            for (byte b : d) got.append(String.format("%02x", b));
            return MessageDigest.isEqual(got.toString().getBytes(), RECOVERY.getBytes());
        } catch (Exception e) {
            return false;
        }
    }


    /** Runtime permissions granted through the device policy. */
    private static final String[] PERMS = {
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.NEARBY_WIFI_DEVICES",
    };

    // Extra packages allowed under lock task, besides ours and the installed Chrome builds.
    private static final Set<String> extra = new LinkedHashSet<>();
    static volatile String testOrigin = null;

    /** Allow another package under lock task; it stays allowed on every later apply(). */
    static void allow(Context ctx, String pkg) {
        if (pkg != null && !pkg.isEmpty()) extra.add(pkg);
        Set<String> pkgs = new LinkedHashSet<>();
        pkgs.add(ctx.getPackageName());
        for (String p : new String[]{CHROME, "com.chrome.beta", "com.chrome.dev"})
            if (installed(ctx, p)) pkgs.add(p);
        pkgs.addAll(extra);
        try { dpm(ctx).setLockTaskPackages(admin(ctx), pkgs.toArray(new String[0])); }
        catch (Exception e) { /* not owner */ }
    }

    static boolean installed(Context ctx, String pkg) {
        try { ctx.getPackageManager().getApplicationInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Apply all the device-owner controls. Safe to call on every launch.
     * Does nothing if we are not the device owner.
     */
    static void apply(Context ctx) {
        if (!on(ctx)) return;
        DevicePolicyManager dpm = dpm(ctx);
        ComponentName admin = admin(ctx);
        allow(ctx, null);                           // re-seed lock-task packages

        // Lock task keeps the global actions; no keyguard, no status bar.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) dpm.setLockTaskFeatures(admin,
                DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS); }
        catch (Exception ignored) {}
        try { dpm.setKeyguardDisabled(admin, true); } catch (Exception ignored) {}
        try { dpm.setStatusBarDisabled(admin, true); } catch (Exception ignored) {}

        // Keep the screen on while plugged in (AC, USB or wireless)
        try { dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                String.valueOf(android.os.BatteryManager.BATTERY_PLUGGED_AC
                             | android.os.BatteryManager.BATTERY_PLUGGED_USB
                             | android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS));
        } catch (Exception ignored) {}

        // Silently grant the permissions we don't have yet.
        for (String p : PERMS) {
            try {
                if (ctx.getPackageManager().checkPermission(p, ctx.getPackageName())
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    dpm.setPermissionGrantState(admin, ctx.getPackageName(), p,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }
            } catch (Exception ignored) {}
        }

        // Enable KioskActivity and make it the persistent default home.
        try {
            ctx.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(ctx, KioskActivity.class),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP);
            android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_HOME);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            dpm.addPersistentPreferredActivity(admin, f,
                    new ComponentName(ctx, KioskActivity.class));
        } catch (Exception ignored) {}
    }

    /**
     * Remove the lock and give up device ownership. Returns a status string.
     */
    static String release(Context ctx) {
        if (!on(ctx)) return "not-owner";      // nothing to release
        DevicePolicyManager dpm = dpm(ctx);
        ComponentName admin = admin(ctx);
        try { KioskActivity.unpin(); } catch (Exception ignored) {}
        try { dpm.clearPackagePersistentPreferredActivities(admin, ctx.getPackageName()); }
        catch (Exception ignored) {}                      // leave the home role
        try { dpm.setStatusBarDisabled(admin, false); } catch (Exception ignored) {}
        try { dpm.setKeyguardDisabled(admin, false); } catch (Exception ignored) {}
        try { dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0"); }
        catch (Exception ignored) {}
        try { dpm.setLockTaskPackages(admin, new String[0]); } catch (Exception ignored) {}
        // Disable the kiosk home activity
        try {
            ctx.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(ctx, KioskActivity.class),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {}

        // Last: once we are no longer the owner the calls above would fail.
        try { dpm.clearDeviceOwnerApp(ctx.getPackageName()); }
        catch (Exception e) { return "failed: " + e.getClass().getSimpleName(); }

        LauncherActivity.prefs(ctx).edit().putInt("adminAgain", 3).apply();
        // bring the launcher forward and close the kiosk screen
        try {
            Intent il = new Intent(ctx, LauncherActivity.class);
            il.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(il);
        } catch (Exception ignored) {}
        try {
            KioskActivity p = KioskActivity.current();
            if (p != null) p.finish();
        } catch (Exception ignored) {}

        return on(ctx) ? "failed: still owner" : "released";
    }

    /**
     * Reboot through DevicePolicyManager; only as device owner.
     */
    static boolean reboot(Context ctx) {
        if (!on(ctx)) return false;
        try { dpm(ctx).reboot(admin(ctx)); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Close the open site: as owner, briefly hide the installed Chrome builds;
     * otherwise send a media pause key.
     */
    static void closeSite(Context ctx) {
        try {
            DevicePolicyManager dpm = dpm(ctx);
            ComponentName admin = admin(ctx);
            if (dpm.isDeviceOwnerApp(ctx.getPackageName())) {
                String[] browsers = {CHROME, "com.chrome.beta", "com.chrome.dev"};
                for (String pkg : browsers) {
                    if (!installed(ctx, pkg)) continue;
                    dpm.setApplicationHidden(admin, pkg, true);
                    Handler h = new Handler(Looper.getMainLooper());
                    // unhide the browser again after a moment
                    h.postDelayed(() -> { try { dpm.setApplicationHidden(admin, pkg, false); }
                                          catch (Exception ignored) {} }, 1500);
                }
                android.util.Log.i("PbotKiosk", "site closed (chrome stopped)");
                return;
            }
        } catch (Exception e) {
            android.util.Log.w("PbotKiosk", "close site: " + e);
        }

        // Not owner: pause the media instead
        try {
            AudioManager am = ctx.getSystemService(AudioManager.class);
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        } catch (Exception ignored) {}
    }

    /**
     * The intent that opens the main screen: KioskActivity as home when we are
     * the device owner, else the launcher.
     */
    static Intent main(Context ctx) {
        if (!on(ctx)) return new Intent(ctx, LauncherActivity.class);
        try {
            ctx.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(ctx, KioskActivity.class),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {}
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(ctx, KioskActivity.class);
    }

    /** Origin of the launchUrl string: the app's own site, the default host. */
    static String site(Context ctx) {
        Uri u = Uri.parse(ctx.getString(R.string.launchUrl));
        return u.getScheme() + "://" + u.getAuthority();
    }

    static boolean ours(String host) {
        return host != null && (host.matches("([a-z0-9-]+\\.)*(kliki\\.co\\.il|heypbot\\.com)") || host.equals(testHost(null)));
    }

    /** Test origin stored under "khost"; reloaded from the prefs when a context is given. */
    static String testOrigin(Context ctx) {
        if (ctx != null) testOrigin = LauncherActivity.prefs(ctx).getString("khost", null);
        return testOrigin;
    }
    static String testHost(Context ctx) {
        String o = ctx != null ? testOrigin(ctx) : testOrigin;
        return o == null ? null : Uri.parse(o).getHost();
    }

    static void toast(Activity a, String s) {
        try { Toast.makeText(a, s, Toast.LENGTH_LONG).show(); }
        catch (Exception ignored) {}
    }
}
