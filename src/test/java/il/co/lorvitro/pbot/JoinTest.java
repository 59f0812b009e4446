/*
 * Robolectric tests for how a tablet joins a console: a code is claimed at a local PbotServer,
 * each server refusal and a lost connection set the "link" step's state and note, the Setup
 * worker's tick ends early on SDK 29 or when the app already owns the device, and managed
 * provisioning keeps the code and starts setup. The tests share the app's preferences from
 * LauncherActivity.prefs and the static Setup singleton, which is cleared before each test. Work
 * on background threads is awaited with until, which also runs what those threads post to the main
 * looper. Preferences such as khost are written before start, because the worker reads them once
 * it runs.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;

import il.co.lorvitro.pbot.host.PbotServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// Join codes claimed at the server, the tick's early ends, and managed provisioning.
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store the Setup worker writes into: jc holds a code still to claim, h the host origin, t
     * the tablet's token, and sdone how the setup ended.
     */
    final SharedPreferences p = LauncherActivity.prefs(app);

    @Before
    public void freshSetup() {
        // Clearing the field makes the next Setup.get build a new instance, so a worker thread and
        // state map left by an earlier test are not reused.
        ReflectionHelpers.setStaticField(Setup.class, "instance", null);   // a process singleton
    }

    @Test
    public void joinClaimsTheCodeThenEachClaimErrorShowsItsNote() throws Exception {
        // Port 0 lets the system pick a free port, and origin() then gives the matching http
        // origin.
        PbotServer srv = PbotServer.start(0);
        try {
            p.edit().putString("khost", srv.origin()).apply();
            String host = srv.origin().substring(7), code = srv.mint();
            // join only stores the code and host; the claim happens on the worker thread that
            // start launches.
            Setup.join(app, code, host);
            Setup s = Setup.get(app);
            s.start();
            // Success shows as the pending code cleared and the server's origin saved as h; the
            // token and the reload flag are checked after that.
            until(() -> p.getString("jc", null) == null && srv.origin().equals(p.getString("h", null)));
            assertNotNull(p.getString("t", null));
            assertTrue(p.getBoolean("kreload", false));
            // reported with the new token (the server answers only known tokens)
            until(() -> srv.progress.toString().contains("\"step\":\"link\",\"state\":\"done\""));

            Setup.join(app, code, host);                     // used once already: expired
            until(() -> link(s, "fail", "לא תקף"));
            srv.claim();                                     // another tablet fills a console of one
            // text() reads the body of the stub's mint reply as the new code; with max=1 and one
            // tablet already claimed, this join hits the console's limit.
            Setup.join(app, text(srv.origin() + "/stub/mint?max=1"), host);
            until(() -> link(s, "fail", "כבר מחוברות"));
            Setup.join(app, "nosuchcode", host);
            until(() -> link(s, "fail", "לא תקף"));
            srv.stop();                                      // no network: retried
            // A lost connection leaves the step in "now" with its no-connection note instead of
            // "fail", so the claim is tried again.
            until(() -> link(s, "now", "אין חיבור לאינטרנט"));
        } finally {
            p.edit().putBoolean("setup", false).apply();     // ends the worker
            srv.stop();
        }
    }

    @Test
    public void tickEndsEarlyOnOldAndroidAndWhenAlreadyOwner() throws Exception {
        // A token already present means the link step counts as done, and the setup flag lets the
        // worker run.
        p.edit().putString("t", "token-of-this-tablet").putBoolean("setup", true).apply();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 29 so the tick takes its old-Android exit, which records
        // "normal-old" as sdone.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            Setup.get(app).start();
            until(() -> "normal-old".equals(p.getString("sdone", null)));
        } finally {
            // The real SDK_INT is put back even if the wait times out, so the owner half of this
            // test runs with it.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // The first worker must have ended before the singleton is reset; otherwise two workers
        // would write the same preferences.
        Thread old = ReflectionHelpers.getField(Setup.get(app), "worker");
        until(() -> !old.isAlive());
        freshSetup();
        // Removing sdone makes the next wait pass only on the second run's own result.
        p.edit().putBoolean("setup", true).remove("sdone").apply();
        shadowOf(Kiosk.dpm(app)).setDeviceOwner(Kiosk.admin(app));
        Setup s = Setup.get(app);
        s.start();
        until(() -> "owner".equals(p.getString("sdone", null)));
        // Steps are listed in their fixed order: link done from the stored token, the four middle
        // steps skipped, and owner and done marked done because the app already owns the device.
        assertEquals("{link=done, dev=skip, wdbg=skip, pair=skip, block=skip, owner=done, done=done}", s.state.toString());
    }

    @Test
    public void provisioningKeepsTheCodeAppliesTheKioskAndStartsSetup() throws Exception {
        PbotServer srv = PbotServer.start(0);
        try {
            p.edit().putString("khost", srv.origin()).apply();
            // The admin extras carry the code as "c" and the host as "h", in the bundle that
            // provisioning hands to the app.
            PersistableBundle e = new PersistableBundle();
            e.putString("c", srv.mint());
            e.putString("h", srv.origin().substring(7));
            Intent prov = new Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, e);

            Activity mode = Robolectric.buildActivity(ProvModeActivity.class, prov).create().get();
            // The mode activity answers RESULT_OK with provisioning mode 1, the fully managed
            // device mode, and keeps the code in jc for the later claim.
            assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
            assertEquals(1, shadowOf(mode).getResultIntent().getIntExtra("android.app.extra.PROVISIONING_MODE", 0));
            assertEquals(e.getString("c"), p.getString("jc", null));

            // Device ownership is set before ProvDoneActivity runs, as it would be once
            // provisioning finishes, so the kiosk policy can be applied.
            shadowOf(Kiosk.dpm(app)).setDeviceOwner(Kiosk.admin(app));
            Robolectric.buildActivity(ProvDoneActivity.class, prov).create();
            assertEquals(app.getPackageName(), Kiosk.dpm(app).getLockTaskPackages(Kiosk.admin(app))[0]);
            List<String> started = new ArrayList<>();
            // Drains every started service so that the check holds whatever order they were
            // started in.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
            assertTrue(started.toString(), started.contains(SenseService.class.getName()));
            // the setup claims the kept code, then ends as owner
            until(() -> "owner".equals(p.getString("sdone", null)));
            assertNotNull(p.getString("t", null));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void ownerChangedBringsTheSetupOrTheKioskForward() {
        // With paired and setup both on, an owner change leads to SetupActivity.
        shadowOf(Kiosk.dpm(app)).setDeviceOwner(Kiosk.admin(app));
        p.edit().putBoolean("paired", true).putBoolean("setup", true).apply();
        new AdminReceiver().onReceive(app, new Intent("android.app.action.DEVICE_OWNER_CHANGED"));
        assertEquals(SetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once setup is off, the same broadcast brings the kiosk forward as the home activity
        // instead.
        p.edit().putBoolean("setup", false).apply();
        new AdminReceiver().onReceive(app, new Intent("android.app.action.DEVICE_OWNER_CHANGED"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * True when the link step is in state st and its note contains the text; String.valueOf turns
     * a missing note into "null" rather than throwing.
     */
    private static boolean link(Setup s, String st, String note) {
        return st.equals(s.state.get("link")) && String.valueOf(s.note.get("link")).contains(note);
    }

    /**
     * Returns the whole reply body, trimmed, read with the platform's default charset.
     */
    private static String text(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) { return new String(in.readAllBytes()).trim(); }
    }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        // Polls every 50 ms for up to 20 s, idling the main looper on each pass so that results
        // posted by the worker are delivered; past the deadline it fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
