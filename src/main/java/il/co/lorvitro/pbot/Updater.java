package il.co.lorvitro.pbot;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Self-update: fetches the server's apk, and when its version code is above the
 * running build's, installs it with PackageInstaller (silently as device owner,
 * else through the system's confirmation).
 */
final class Updater {
    private Updater() {}

    private static final String DONE = "il.co.lorvitro.pbot.UPDATED";

    /** Where the last check stands, reported as "upd". */
    static volatile String status = "idle";
    private static boolean busy;
    private static BroadcastReceiver done;

    /** The user's "install unknown apps" grant (before API 26 there is none), or device ownership. */
    static boolean canInstall(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || c.getPackageManager().canRequestPackageInstalls() || Kiosk.on(c);
    }

    /** Returns at once; one check at a time runs on its own thread. */
    static void check(Context c, String host) {
        if (host == null) return;
        synchronized (Updater.class) { if (busy) return; busy = true; }
        Context a = c.getApplicationContext();
        new Thread(() -> {
            String s;
            try { s = run(a, host); } catch (Exception e) { s = "failed: " + e; }
            // under the lock, so a check that sees the outcome also finds the previous one ended
            synchronized (Updater.class) { status = s; busy = false; }
        }, "pbot-update").start();
    }

    private static String run(Context c, String host) throws Exception {
        status = "checking";
        File f = new File(c.getCacheDir(), "pbot.apk");
        HttpURLConnection h = (HttpURLConnection) new URL(host + "/android/pbot.apk").openConnection();
        String tok = LauncherActivity.prefs(c).getString("t", null);
        if (tok != null) h.setRequestProperty("x-token", tok);
        h.setConnectTimeout(10000); h.setReadTimeout(30000);
        if (h.getResponseCode() != 200) return "failed: http " + h.getResponseCode();
        try (InputStream in = h.getInputStream(); OutputStream o = new FileOutputStream(f)) { copy(in, o); }
        PackageInfo p = c.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
        if (p == null) return "failed: not an apk";
        if (p.versionCode <= LauncherActivity.APK) return "up-to-date";
        if (!canInstall(c)) return "not-allowed";
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        // as device owner the commit installs silently; else its result brings up the confirmation
        int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(f); OutputStream o = s.openWrite("pbot.apk", 0, f.length())) {
                copy(in, o); s.fsync(o);
            }
            s.commit(result(c));
        }
        return "installing";
    }

    // The session's result: the confirmation screen when the system asks for one, else failures.
    private static synchronized android.content.IntentSender result(Context c) {
        if (done == null) {
            done = new BroadcastReceiver() {
                @Override public void onReceive(Context x, Intent i) {
                    // on success the new build replaces this process, so only the other outcomes matter
                    int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent ask = i.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (ask != null) x.startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else if (st != PackageInstaller.STATUS_SUCCESS) {
                        status = "failed: " + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    }
                }
            };
            IntentFilter f = new IntentFilter(DONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) c.registerReceiver(done, f, Context.RECEIVER_NOT_EXPORTED);
            else c.registerReceiver(done, f);
        }
        // FLAG_MUTABLE on API 31+ lets the installer add its status to the intent.
        return PendingIntent.getBroadcast(c, 2, new Intent(DONE).setPackage(c.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender();
    }

    private static void copy(InputStream in, OutputStream o) throws Exception {
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
    }
}
