/*
 * The wake screen. SenseService.wakeUp and WakeWord.woke start it after waking the display; it
 * shows over the lock screen, turns the screen on, brings the main screen forward and finishes.
 */
package il.co.lorvitro.pbot;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Makes sure the app's main screen is up after the display was woken.
 */
public class WakeActivity extends Activity {
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // The same as the manifest attributes, set on the window in code as well.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
    startActivity(Kiosk.main(this));
    finish();
  }
}
