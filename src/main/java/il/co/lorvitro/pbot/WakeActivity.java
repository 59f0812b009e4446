package il.co.lorvitro.pbot;

// SKELETON - to be written (issue 5)
public class WakeActivity extends android.app.Activity {
}
