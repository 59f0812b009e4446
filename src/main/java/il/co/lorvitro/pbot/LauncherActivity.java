/*
 * Decides, each time the launcher opens, whether to open the web app in a Trusted Web Activity or
 * to send the user elsewhere. onCreate checks kiosk mode first, then starts the sense service,
 * then checks for pending setup, and only then runs the permission prompts; each prompt starts
 * PermsActivity and returns. The screen settings live in the pbot_screen preferences. The custom
 * TwaLauncher applies the orientation, getDisplayMode applies full-screen, and getLaunchingUrl
 * appends both to the launch URL along with APK. shouldLaunchImmediately mirrors the first two
 * checks in onCreate.
 */
package il.co.lorvitro.pbot;

import android.content.SharedPreferences;

// TWA launcher: hands off to the kiosk home or the setup screen when
// needed, asks for permissions, and applies the stored screen settings.
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    /**
     * Version number sent as the apk query parameter in getLaunchingUrl; the check there for an
     * existing apk parameter keeps it from being added twice.
     */
    final static int APK = 51;

    /**
     * Shared with ScreenActivity. It holds o, fs, setup, sdone and plain, and the permission flags
     * permsAsked, adminAsked, installAsked and adminAgain.
     */
    static android.content.SharedPreferences prefs(android.content.Context c) {
        return c.getSharedPreferences("pbot_screen", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Any stored value other than landscape or auto, including a missing one, falls back to
     * portrait.
     */
    static int orientation(android.content.Context c) {
        String o = prefs(c).getString("o", "portrait");
        if ("landscape".equals(o)) return androidx.browser.trusted.ScreenOrientation.LANDSCAPE;
        if ("auto".equals(o)) return androidx.browser.trusted.ScreenOrientation.ANY;
        return androidx.browser.trusted.ScreenOrientation.PORTRAIT;
    }

    /**
     * Returns false in exactly the two cases where onCreate redirects, to the kiosk home or to the
     * setup screen.
     */
    @Override
    protected boolean shouldLaunchImmediately() {
        return !Kiosk.on(this) && !Setup.active(this);
    }

    @Override
    protected void onCreate(android.os.Bundle s) {
        super.onCreate(s);
        // Kiosk mode: go straight to the kiosk home.
        if (Kiosk.on(this)) {
            startActivity(Kiosk.main(this).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        // Frees this activity's own orientation; the web app's orientation is set separately on
        // the TWA builder in createTwaLauncher.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Runs before the setup check, so the service is started whether or not setup is pending;
        // this activity does not start it on the kiosk path.
        startSense(this);
        // Setup still pending: show the setup screen instead.
        if (Setup.active(this)) {
            startActivity(new android.content.Intent(this, SetupActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        try {
            // First run: walk through all permission steps once.
            if (!prefs(this).getBoolean("permsAsked", false)) {
                prefs(this).edit().putBoolean("permsAsked", true).apply();
                prefs(this).edit().putBoolean("adminAsked", true).putBoolean("installAsked", true).apply();
                startActivity(new android.content.Intent(this, PermsActivity.class));
                return;
            }
            // Ask for admin again while retries remain and it is still off.
            int again = prefs(this).getInt("adminAgain", 0);
            if (again > 0) {
                // Counts down one retry per launch, or clears the counter once admin is on.
                // Example: adminAgain 2 with admin off stores 1 and opens the admin step; the next
                // launch stores 0 and opens it again; after that this branch is skipped.
                prefs(this).edit().putInt("adminAgain", SenseService.adminOn(this) ? 0 : again - 1).apply();
                if (!SenseService.adminOn(this)) {
                    startActivity(new android.content.Intent(this, PermsActivity.class)
                        .setData(android.net.Uri.parse("pbot://perms?only=admin")));
                    return;
                }
            } else if (!prefs(this).getBoolean("adminAsked", false)) {
                prefs(this).edit().putBoolean("adminAsked", true).putBoolean("installAsked", true).apply();
                if (!SenseService.adminOn(this)) {
                    startActivity(new android.content.Intent(this, PermsActivity.class)
                        .setData(android.net.Uri.parse("pbot://perms?only=admin")));
                    return;
                }
            } else if (!prefs(this).getBoolean("installAsked", false)) {
                prefs(this).edit().putBoolean("installAsked", true).apply();
                if (!Updater.canInstall(this)) {
                    startActivity(new android.content.Intent(this, PermsActivity.class)
                        .setData(android.net.Uri.parse("pbot://perms?only=install")));
                    return;
                }
            }
        } catch (Exception e) {}
    }

    // Starts the sense service, as a foreground service where required.
    static void startSense(android.content.Context c) {
        // Exceptions from either start call are dropped, so callers such as PermsActivity and
        // ScreenActivity carry on even if the service cannot be started.
        try {
            android.content.Intent i = new android.content.Intent(c, SenseService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                c.startForegroundService(i);
            } else {
                c.startService(i);
            }
        } catch (Exception e) {}
    }

    // First enabled Chrome build (stable, beta or dev), or null.
    static String chrome(android.content.Context c) {
        // Packages are checked in this order, so stable wins over beta and beta over dev. A
        // missing package throws and is skipped, and a disabled one is passed over.
        for (String pkg : new String[]{"com.android.chrome", "com.chrome.beta", "com.chrome.dev"}) {
            try {
                if (c.getPackageManager().getApplicationInfo(pkg, 0).enabled) return pkg;
            } catch (Exception e) {}
        }
        return null;
    }

    // fs=1 -> immersive full-screen; otherwise the default display mode.
    @Override
    protected androidx.browser.trusted.TrustedWebActivityDisplayMode getDisplayMode() {
        // ImmersiveMode(true, 0) is sticky immersive mode with display-cutout mode 0, the platform
        // default.
        if (prefs(this).getBoolean("fs", false)) {
            return new androidx.browser.trusted.TrustedWebActivityDisplayMode.ImmersiveMode(true, 0);
        }
        return super.getDisplayMode();
    }

    @Override
    protected com.google.androidbrowserhelper.trusted.TwaLauncher createTwaLauncher() {
        // Sends the launch to the package found by chrome(), and overrides launch so the stored
        // orientation is set on every builder before the base launch runs.
        return new com.google.androidbrowserhelper.trusted.TwaLauncher(this, chrome(this)) {
            @Override
            public void launch(androidx.browser.trusted.TrustedWebActivityIntentBuilder b,
                    androidx.browser.customtabs.CustomTabsCallback cb,
                    com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy ss,
                    Runnable onLaunch,
                    com.google.androidbrowserhelper.trusted.TwaLauncher.FallbackStrategy fallback) {
                b.setScreenOrientation(orientation(LauncherActivity.this));
                super.launch(b, cb, ss, onLaunch, fallback);
            }
        };
    }

    // Tags the launch URL with the APK version and the screen settings.
    @Override
    protected android.net.Uri getLaunchingUrl() {
        android.net.Uri u = super.getLaunchingUrl();
        if (u == null || u.getQueryParameter("apk") != null) return u;  // already tagged
        SharedPreferences p = prefs(this);
        // Example: with o=landscape and fs true stored, the URL gains apk=51, o=landscape and fs=1
        // as query parameters. A null URL is returned unchanged.
        return u.buildUpon()
            .appendQueryParameter("apk", String.valueOf(APK))
            .appendQueryParameter("o", p.getString("o", "portrait"))
            .appendQueryParameter("fs", p.getBoolean("fs", false) ? "1" : "0")
            .build();
    }
}
