/*
 * Runs the whole Setup worker against an Adbd host whose SSL sockets and NSD are shadowed. The
 * host starts with one account and a Guest user, development settings and adb_wifi_enabled are on,
 * and a token is set. The test waits until Setup has found the pairing port and asks the user,
 * then sends the code as a PairReply broadcast with RemoteInput results, as a notification reply
 * would. After the blocker step lists both entries, it clears them on the host and waits for
 * sdone=owner with the kiosk on.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import il.co.lorvitro.pbot.host.Adbd;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Adbd.ShadowSSLSockets.class, Adbd.ShadowNsd.class})
public class SetupFlowTest {
    /** Wireless debugging found over NSD, paired by the notification's reply, blockers scanned
     *  until removed, then device owner and wireless debugging off. */
    @Test
    public void runsToDeviceOwnerOnceTheBlockersAreGone() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stopped in finally so a failed wait does not leave the host running.
        Adbd d = Adbd.start();
        try {
            d.accounts.put("dana@gmail.com", "com.google");
            int guest = d.addUser("Guest");
            LauncherActivity.prefs(ctx).edit().putString("t", "token-for-test").putBoolean("setup", true).apply();
            Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
            Settings.Global.putInt(ctx.getContentResolver(), "adb_wifi_enabled", 1);
            d.announce();
            java.lang.reflect.Field f = Setup.class.getDeclaredField("instance");   // a process singleton
            f.setAccessible(true);
            // Reset after the settings and preferences are in place, so the new Setup is built
            // over them.
            f.set(null, null);
            Setup s = Setup.get(ctx);
            s.start();

            until(() -> s.pairPort == d.pairPort && "you".equals(s.state.get("pair")));
            Intent reply = new Intent(ctx, PairReply.class).setAction("il.co.lorvitro.pbot.PAIR");
            Bundle typed = new Bundle();
            typed.putCharSequence("code", d.code);
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("code").build()}, reply, typed);
            ctx.sendBroadcast(reply);

            until(() -> "you".equals(s.state.get("block")));
            // Each key joins kind, type, name and id with colons: the account has id 0, and the
            // user has the id addUser returned.
            assertEquals("[account:com.google:dana@gmail.com:0, user::Guest:" + guest + "]", s.blockers.keySet().toString());
            d.accounts.clear();
            d.users.clear();

            until(() -> "owner".equals(LauncherActivity.prefs(ctx).getString("sdone", null)) && Kiosk.on(ctx));
            for (Setup.Blocker b : s.blockers.values()) assertTrue(b.key(), b.gone);
            // Wireless debugging is switched back off once the app is owner.
            assertEquals(0, Settings.Global.getInt(ctx.getContentResolver(), "adb_wifi_enabled"));
        } finally {
            d.stop();
        }
    }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        // Up to 30 s, idling the main looper every 50 ms.
        for (long end = System.currentTimeMillis() + 30000; !ok.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
