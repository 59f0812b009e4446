package il.co.lorvitro.pbot;

// Deep links under pbot://: join (store the join code), setup, home,
// perm, overlay, bt, blsetup, perms, and screen (store orientation and
// full-screen, then reopen).
public class ScreenActivity extends android.app.Activity {
    @Override
    protected void onCreate(android.os.Bundle s) {
        super.onCreate(s);
        LauncherActivity.startSense(this);
        android.net.Uri u = getIntent() != null ? getIntent().getData() : null;
        String h = u != null ? u.getHost() : null;
        // The join code is stored first. The kiosk home or setup screen opens only if one of them
        // is active afterwards; otherwise the link just stores the code.
        if ("join".equals(h)) {
            Setup.join(this, u.getQueryParameter("c"), u.getQueryParameter("h"));
            android.content.Intent i = new android.content.Intent(this,
                Kiosk.on(this) ? KioskActivity.class : SetupActivity.class);
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Setup.active(this) || Kiosk.on(this)) startActivity(i);
        } else if ("setup".equals(h)) {
            // Restart the setup flow unless the kiosk is already on.
            if (!Kiosk.on(this)) {
                // apply updates the in-memory preferences at once, so SetupActivity sees the new
                // values even though the disk write happens later.
                LauncherActivity.prefs(this).edit()
                    .putBoolean("setup", true).remove("sdone").remove("plain").apply();
                startActivity(new android.content.Intent(this, SetupActivity.class)
                    .setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if ("home".equals(h)) {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_MAIN);
            i.addCategory(android.content.Intent.CATEGORY_HOME);
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if ("perm".equals(h)) {
            android.content.Intent i = new android.content.Intent(
                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                android.net.Uri.parse("package:" + getPackageName()));
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if ("overlay".equals(h)) {
            android.content.Intent i = new android.content.Intent(
                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                android.net.Uri.parse("package:" + getPackageName()));
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if ("bt".equals(h)) {
            android.content.Intent i = new android.content.Intent(this, BtPermActivity.class);
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if ("blsetup".equals(h)) {
            android.content.Intent i = new android.content.Intent(this, BlSetupActivity.class);
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if ("perms".equals(h)) {
            // Pass the link on so ?only= reaches the permissions screen.
            android.content.Intent i = new android.content.Intent(this, PermsActivity.class);
            i.setData(u);
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if ("screen".equals(h)) {
            String o = u.getQueryParameter("o");
            String fs = u.getQueryParameter("fs");
            android.content.SharedPreferences.Editor e = LauncherActivity.prefs(this).edit();
            // Any other o value is ignored and the stored one kept. fs changes only when present,
            // with 1 meaning on and any other value off. Example: o=auto&fs=0 stores auto and
            // false.
            if ("landscape".equals(o) || "portrait".equals(o) || "auto".equals(o)) {
                e.putString("o", o);
            }
            if (fs != null) e.putBoolean("fs", "1".equals(fs));
            e.apply();
            android.content.Intent i = new android.content.Intent(this, LauncherActivity.class);
            // CLEAR_TASK drops the current task so that LauncherActivity runs onCreate again and
            // rebuilds the launch with the new settings.
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        finish();
    }
}
