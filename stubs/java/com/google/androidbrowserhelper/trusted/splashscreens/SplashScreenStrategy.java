// Stand-in for com.google.androidbrowserhelper (Google's repository only): the splash
// screen type that TwaLauncher.launch takes; no splash screen is shown here.
package com.google.androidbrowserhelper.trusted.splashscreens;

public interface SplashScreenStrategy {
}
