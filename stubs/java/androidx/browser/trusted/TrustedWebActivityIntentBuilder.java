// Stand-in for androidx.browser (Google's repository only): collects what a Trusted
// Web Activity launch carries and builds the browser's VIEW intent from it.
package androidx.browser.trusted;

import android.content.Intent;
import android.net.Uri;

public class TrustedWebActivityIntentBuilder {
    public static final String EXTRA_SCREEN_ORIENTATION = "androidx.browser.trusted.extra.SCREEN_ORIENTATION";
    public static final String EXTRA_DISPLAY_MODE = "androidx.browser.trusted.extra.DISPLAY_MODE";

    private final Uri uri;
    private int orientation = ScreenOrientation.DEFAULT;
    private TrustedWebActivityDisplayMode displayMode = new TrustedWebActivityDisplayMode.DefaultMode();

    public TrustedWebActivityIntentBuilder(Uri uri) {
        this.uri = uri;
    }

    public TrustedWebActivityIntentBuilder setScreenOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public TrustedWebActivityIntentBuilder setDisplayMode(TrustedWebActivityDisplayMode mode) {
        this.displayMode = mode;
        return this;
    }

    public Uri getUri() {
        return uri;
    }

    /** The VIEW intent for the URL, for the given browser package (null: any browser). */
    public Intent build(String browserPackage) {
        return new Intent(Intent.ACTION_VIEW, uri)
                .setPackage(browserPackage)
                .putExtra(EXTRA_SCREEN_ORIENTATION, orientation)
                .putExtra(EXTRA_DISPLAY_MODE, displayMode.toBundle());
    }
}
