/*
 * Starts WakeActivity as device owner with FLAG_ACTIVITY_NEW_TASK and checks that create() alone
 * starts KioskActivity through a home-category intent and finishes.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeActivityTest {
    @Test
    public void bringsMainScreenForwardAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        // Device owner is set before creation, because this test covers the kiosk case.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
            .setDeviceOwner(new ComponentName(app, AdminReceiver.class));

        // Started as WakeWord.woke starts it.
        WakeActivity a = Robolectric.buildActivity(WakeActivity.class,
            new Intent(app, WakeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).create().get();

        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.hasCategory(Intent.CATEGORY_HOME));
        // Finished within create(), so no further lifecycle step is needed.
        assertTrue(a.isFinishing());
    }
}
