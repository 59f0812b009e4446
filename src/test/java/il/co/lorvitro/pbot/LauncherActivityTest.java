/*
 * Robolectric tests of LauncherActivity's choice of where to go on create: a Trusted Web Activity
 * in Chrome with the tagged url, SetupActivity when setup is on, KioskActivity as home once the
 * app owns the device, or PermsActivity for the first-run asks. The asks are driven by the
 * permsAsked, adminAsked and installAsked flags and by an adminAgain counter, all in the shared
 * preferences. Each test builds a new launcher and reads the first activity it started.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.browser.trusted.ScreenOrientation;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void launchesTaggedUrlInChrome() {
        // A fake Chrome, installed and enabled, so the launcher has a browser for the Trusted Web
        // Activity.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = Kiosk.CHROME;
        chrome.applicationInfo = new android.content.pm.ApplicationInfo();
        chrome.applicationInfo.packageName = Kiosk.CHROME;
        chrome.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        // Marking the three first-run asks as done sends the launcher straight to the browser.
        LauncherActivity.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("permsAsked", true)
                .putBoolean("adminAsked", true).putBoolean("installAsked", true).apply();

        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).create().get();

        // The browser intent carries the default launch url and a portrait orientation extra.
        Intent twa = shadowOf(a).getNextStartedActivity();
        assertEquals(Kiosk.CHROME, twa.getPackage());
        Uri u = twa.getData();
        assertEquals("https://heypbot.com/app/?apk=51&o=portrait&fs=0", u.toString());
        assertEquals(ScreenOrientation.PORTRAIT,
                twa.getIntExtra(TrustedWebActivityIntentBuilder.EXTRA_SCREEN_ORIENTATION, -1));
    }

    static String started(Intent i) { return i.getComponent().getClassName(); }

    @Test
    public void handsOffToSetupOrKiosk() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With setup on and no device owner, the launcher hands off to SetupActivity and finishes.
        LauncherActivity.prefs(app).edit().putBoolean("setup", true).apply();
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertEquals(SetupActivity.class.getName(), started(shadowOf(a).getNextStartedActivity()));
        assertTrue(a.isFinishing());

        // The setup flag is still on here; as device owner the launcher opens KioskActivity as
        // home instead.
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setDeviceOwner(Kiosk.admin(app));
        a = Robolectric.buildActivity(LauncherActivity.class).create().get();
        Intent k = shadowOf(a).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), started(k));
        assertTrue(k.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    // Opens the launcher and returns the ?only= step it asked for ("all" = the whole walk, null = none).
    static String asks() {
        Intent i = shadowOf(Robolectric.buildActivity(LauncherActivity.class).create().get()).getNextStartedActivity();
        // Any start other than PermsActivity counts as no ask.
        if (!PermsActivity.class.getName().equals(i.getComponent() == null ? null : started(i))) return null;
        // Without data the whole walk is asked; otherwise the only= parameter names the single
        // step.
        return i.getData() == null ? "all" : i.getData().getQueryParameter("only");
    }

    @Test
    public void asksPermissionsOnceThenAdminAndInstall() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences p = LauncherActivity.prefs(app);
        // A first open asks everything, a second asks nothing.
        assertEquals("all", asks());
        assertNull(asks());   // asked once only
        // A counter of 3 asks for the admin step alone and drops to 2.
        p.edit().putInt("adminAgain", 3).apply();   // after a release: admin asked again while it is off
        assertEquals("admin", asks());
        assertEquals(2, p.getInt("adminAgain", 0));
        // Once the app is an active admin nothing is asked and the counter is reset to 0.
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(Kiosk.admin(app));
        assertNull(asks());
        assertEquals(0, p.getInt("adminAgain", -1));
        // Clearing installAsked brings back the install ask, once only.
        p.edit().remove("installAsked").apply();
        assertEquals("install", asks());
        assertNull(asks());
    }
}
