// Stand-in for com.google.androidbrowserhelper (Google's repository only): the activity
// that launches the app's launchUrl string as a Trusted Web Activity when it starts.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldLaunchImmediately()) return;
        Uri url = getLaunchingUrl();
        if (url == null) return;
        createTwaLauncher().launch(
                new TrustedWebActivityIntentBuilder(url).setDisplayMode(getDisplayMode()),
                null, null, null, TwaLauncher.ANY_BROWSER);
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected Uri getLaunchingUrl() {
        // Reads a string resource named launchUrl, where the library reads the URL from manifest
        // meta-data; without that resource nothing launches.
        int id = getResources().getIdentifier("launchUrl", "string", getPackageName());
        return id == 0 ? null : Uri.parse(getString(id));
    }

    protected TrustedWebActivityDisplayMode getDisplayMode() {
        return new TrustedWebActivityDisplayMode.DefaultMode();
    }

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this, null);
    }
}
