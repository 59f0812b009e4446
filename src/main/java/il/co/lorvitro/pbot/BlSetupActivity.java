package il.co.lorvitro.pbot;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts nothing of its own: gives {@link HomeAgent#runPendingBl} an activity to run
 * its pending work from, and finishes when that work is done or there is none.
 */
public class BlSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        HomeAgent a = HomeAgent.live;
        if (a != null && a.runPendingBl(() -> runOnUiThread(BlSetupActivity.this::finish)))
            return;   // the pending work finishes us when done
        finish();     // nothing to run
    }
}
