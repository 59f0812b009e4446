/*
 * Shows SetupActivity over a fresh Setup singleton and reads its text by walking the view tree.
 * Without a join code or token, the link step shows its failure note, and only blockers not marked
 * gone are listed. A linked run offers the device-info step and, after the normal-setup button is
 * clicked, finishes, stores sdone=normal and starts LauncherActivity. The setup preference keeps
 * Setup's worker running, and the worker posts its updates to the main looper. waitFor and the
 * finish loop therefore idle that looper every 50 ms for up to 10 s.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences p = LauncherActivity.prefs(app);

    @Before
    public void freshSetup() throws Exception {
        // Setup is a process singleton; each test gets one bound to its own application.
        java.lang.reflect.Field f = Setup.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Nulling the static field makes the next Setup.get build a new instance for this
        // application.
        f.set(null, null);
    }

    @Test
    public void showsStepNoteAndLiveBlockers() {
        p.edit().putBoolean("setup", true).commit();
        Setup s = Setup.get(app);
        // Blockers are put straight into the shared map. The screen shows their second and third
        // constructor arguments as "name (type)".
        s.blockers.put("a", new Setup.Blocker("account", "ada@example.com", "com.google", 0));
        Setup.Blocker gone = new Setup.Blocker("user", "Guest", "", 10);
        // A blocker marked gone is left off the screen.
        gone.gone = true;
        s.blockers.put("u", gone);

        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // No join code and no token: the worker fails the link step with its note.
        assertTrue(waitFor(a, "אין קוד הצטרפות"));
        String t = screen(a.getWindow().getDecorView());
        assertTrue(t, t.contains("ada@example.com (com.google)"));
        assertFalse(t, t.contains("Guest"));
        p.edit().putBoolean("setup", false).commit(); // ends the worker
    }

    @Test
    public void plainSetupEndsAsNormalAndHandsOver() {
        // A stored token counts as linked, so the link step passes and the user's step is reached.
        p.edit().putBoolean("setup", true).putString("t", "token-of-this-tablet").commit();
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Linked, Developer options off: the user's step opens the device-info screen.
        assertTrue(waitFor(a, "מידע על הטאבלט"));
        click(a.getWindow().getDecorView(), "מידע על הטאבלט");
        // Clicking the device-info entry opens the system's device-info settings.
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        click(a.getWindow().getDecorView(), "הגדרה רגילה");
        // Idles the looper until the activity finishes or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; !a.isFinishing() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
        assertTrue(a.isFinishing());
        assertEquals("normal", p.getString("sdone", null));
        assertEquals(LauncherActivity.class.getName(),
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean waitFor(SetupActivity a, String text) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep()) {
            ShadowLooper.idleMainLooper();
            if (screen(a.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    private static String screen(View v) {
        // A TextView's text, buttons included, followed by a newline. Its children are not
        // visited.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screen(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void click(View v, String text) {
        // Clicks every matching TextView, depth first, so several matches all get clicked.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), text);
    }

    private static void sleep() {
        try { Thread.sleep(50); } catch (InterruptedException ignored) {}
    }
}
