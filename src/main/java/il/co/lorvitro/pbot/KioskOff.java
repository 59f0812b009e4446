/*
 * Reads the "do" extra of a broadcast, changes the kiosk preferences or device-owner state to
 * match, and returns a short status string as the broadcast result. The pause and resume steps
 * only write the "kpause" time and unpin or reopen the kiosk home.
 */
package il.co.lorvitro.pbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Kiosk control by broadcast. The "do" extra picks debug, testhost, pause,
 * resume, off or apply; anything else only reports the kiosk state. */
public class KioskOff extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        String act = i.getStringExtra("do");
        String msg;
        if ("debug".equals(act)) {
            LauncherActivity.prefs(ctx).edit()
                    .putBoolean("kdebug", i.getBooleanExtra("on", true)).apply();
            msg = "debug " + i.getBooleanExtra("on", true) + " (next start of the page)";
        } else if ("testhost".equals(act)) {
            String o = i.getStringExtra("url");
            LauncherActivity.prefs(ctx).edit()
                    .putString("khost", (o == null || o.isEmpty()) ? null : o).apply();
            msg = "testhost " + Kiosk.testOrigin(ctx);
        } else if ("pause".equals(act)) {
            // pause for "min" minutes (default 15, 1..60)
            int mins = Math.max(1, Math.min(60, i.getIntExtra("min", 15)));
            // The minutes are clamped: min=0 gives 1 and min=90 gives 60. The stored value is an
            // end time in epoch milliseconds.
            LauncherActivity.prefs(ctx).edit().putLong("kpause", System.currentTimeMillis() + mins * 60000L).apply();
            KioskActivity.unpin();
            msg = "paused " + mins + " min";
        } else if ("resume".equals(act)) {
            LauncherActivity.prefs(ctx).edit().putLong("kpause", 0).apply();
            // NEW_TASK is needed because a receiver's context is not an activity.
            ctx.startActivity(Kiosk.main(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            msg = "resumed";
        } else if ("off".equals(act)) {
            // The status string from release, e.g. "released" or "not-owner", becomes the reply.
            msg = Kiosk.release(ctx);
        } else if ("apply".equals(act)) {      // (re)apply device-owner policy
            Kiosk.apply(ctx);
            msg = Kiosk.on(ctx) ? "applied" : "not-owner";
        } else {
            msg = "kiosk " + (Kiosk.on(ctx) ? "on" : "off");
        }
        android.util.Log.i("PbotKiosk", "adb: " + msg);
        // A sender that waits for the result gets msg back as the result data.
        setResultData(msg);
    }
}
