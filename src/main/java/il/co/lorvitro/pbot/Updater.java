package il.co.lorvitro.pbot;

import android.content.Context;

// SKELETON - to be written (issue 3)
final class Updater {
    private Updater() {}
    static volatile String status = "idle";
    static boolean canInstall(Context c) { return false; }
    static void check(Context c, String host) {}
}
