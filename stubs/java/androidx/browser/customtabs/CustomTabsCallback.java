// Stand-in for androidx.browser (Google's repository only): the callback type that
// TwaLauncher.launch takes; no browser session reports to it here.
package androidx.browser.customtabs;

public class CustomTabsCallback {
}
