// Stand-in for androidx.browser (Google's repository only): the display modes a
// Trusted Web Activity is launched with, as the bundle the browser reads.
package androidx.browser.trusted;

import android.os.Bundle;

/**
 * Unlike androidx, this stub has no static fromBundle to rebuild a mode from its bundle.
 */
public interface TrustedWebActivityDisplayMode {
    String KEY_ID = "androidx.browser.trusted.displaymode.KEY_ID";

    Bundle toBundle();

    class DefaultMode implements TrustedWebActivityDisplayMode {
        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putInt(KEY_ID, 0);
            return b;
        }
    }

    class ImmersiveMode implements TrustedWebActivityDisplayMode {
        public static final String KEY_STICKY = "androidx.browser.trusted.displaymode.KEY_STICKY";
        public static final String KEY_CUTOUT_MODE = "androidx.browser.trusted.displaymode.KEY_CUTOUT_MODE";
        private final boolean sticky;
        private final int cutoutMode;

        public ImmersiveMode(boolean sticky, int layoutInDisplayCutoutMode) {
            this.sticky = sticky;
            this.cutoutMode = layoutInDisplayCutoutMode;
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putInt(KEY_ID, 1);
            b.putBoolean(KEY_STICKY, sticky);
            b.putInt(KEY_CUTOUT_MODE, cutoutMode);
            return b;
        }
    }
}
