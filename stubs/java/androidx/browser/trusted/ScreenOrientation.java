// Stand-in for androidx.browser (Google's repository only): the orientations a
// Trusted Web Activity can be locked to.
package androidx.browser.trusted;

public final class ScreenOrientation {
    private ScreenOrientation() {}
    public static final int DEFAULT = 0;
    public static final int ANY = 5;
    public static final int LANDSCAPE = 6;
    public static final int PORTRAIT = 7;
}
