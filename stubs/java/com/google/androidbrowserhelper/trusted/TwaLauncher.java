// Stand-in for com.google.androidbrowserhelper (Google's repository only): launches the
// built Trusted Web Activity intent at the given browser, or at any browser without it.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

public class TwaLauncher {
    public interface FallbackStrategy {
        void launch(Context context, TrustedWebActivityIntentBuilder builder, String providerPackage,
                Runnable onLaunch);
    }

    /** Opens the URL in any browser. */
    public static final FallbackStrategy ANY_BROWSER = (context, builder, pkg, onLaunch) -> {
        start(context, builder.build(null));
        if (onLaunch != null) onLaunch.run();
    };

    private final Context context;
    private final String providerPackage;

    public TwaLauncher(Context context, String providerPackage) {
        this.context = context;
        this.providerPackage = providerPackage;
    }

    public void launch(TrustedWebActivityIntentBuilder builder, CustomTabsCallback callback,
            SplashScreenStrategy splash, Runnable onLaunch, FallbackStrategy fallback) {
        // A null provider goes straight to the fallback here, where the library picks a browser
        // itself; no Custom Tabs session is bound, and the callback and splash go unused.
        if (providerPackage == null || !installed()) {
            (fallback != null ? fallback : ANY_BROWSER).launch(context, builder, providerPackage, onLaunch);
            return;
        }
        start(context, builder.build(providerPackage));
        if (onLaunch != null) onLaunch.run();
    }

    private boolean installed() {
        try {
            context.getPackageManager().getApplicationInfo(providerPackage, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void start(Context context, Intent i) {
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
