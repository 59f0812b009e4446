/*
 * Runs Updater.check against a local PbotServer that serves whatever file srv.apk names. The
 * running build's own package ends in up-to-date. A newer one, with install requests allowed, ends
 * in installing with a committed PackageInstaller session. No host, or no install grant, leaves no
 * session. Updater.status is a static string the check thread moves on, so each test resets it to
 * idle and check() polls it.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInstaller;

import il.co.lorvitro.pbot.host.PbotServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PbotServer srv;

    /**
     * Resets the static status, which would otherwise carry over from an earlier test.
     */
    @Before public void start() { srv = PbotServer.start(0); Updater.status = "idle"; }
    @After public void stop() { srv.stop(); }

    // The check runs on its own thread; waits for it to leave "checking".
    private String check() throws Exception {
        Updater.check(app, srv.origin());
        // At most 400 × 25 ms, about 10 s. Whatever status stands at the end is returned, even if
        // it is still checking.
        for (int i = 0; i < 400 && ("idle".equals(Updater.status) || "checking".equals(Updater.status)); i++) {
            ShadowLooper.idleMainLooper(); Thread.sleep(25);
        }
        return Updater.status;
    }

    @Test
    public void installsOnlyANewerBuild() throws Exception {
        // The claimed token lets the server hand out the package.
        LauncherActivity.prefs(app).edit().putString("t", srv.claim()).apply();
        File next = srv.apk;
        // the running build's own package (version code 51) is no update
        srv.apk = new File(next.getParentFile(), "resources.ap_");
        assertEquals("up-to-date", check());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        boolean[] ok = {false};
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) { ok[0] = success; }
        });
        srv.apk = next;   // version code 52
        // Reset so the poll waits for this second check rather than returning the earlier result.
        Updater.status = "idle";
        assertEquals("installing", check());
        // Runs the main looper so the session callback's onFinished is delivered.
        ShadowLooper.idleMainLooper();
        assertTrue("session committed", ok[0]);
    }

    @Test
    public void noHostOrNoGrantInstallsNothing() throws Exception {
        // With a null host, the call returns without leaving idle, so no thread waits are needed.
        Updater.check(app, null);
        assertEquals("idle", Updater.status);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);   // a static of the shadow
        assertEquals("not-allowed", check());
        // A refused install never creates a session.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
