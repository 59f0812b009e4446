package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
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
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = Kiosk.CHROME;
        chrome.applicationInfo = new android.content.pm.ApplicationInfo();
        chrome.applicationInfo.packageName = Kiosk.CHROME;
        chrome.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        LauncherActivity.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("permsAsked", true)
                .putBoolean("adminAsked", true).putBoolean("installAsked", true).apply();

        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).create().get();

        Intent twa = shadowOf(a).getNextStartedActivity();
        assertEquals(Kiosk.CHROME, twa.getPackage());
        Uri u = twa.getData();
        assertEquals("https://heypbot.com/app/?apk=51&o=portrait&fs=0", u.toString());
        assertEquals(ScreenOrientation.PORTRAIT,
                twa.getIntExtra(TrustedWebActivityIntentBuilder.EXTRA_SCREEN_ORIENTATION, -1));
    }
}
