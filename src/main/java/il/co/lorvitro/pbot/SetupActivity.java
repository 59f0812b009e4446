package il.co.lorvitro.pbot;

// SKELETON - to be written (issue 4)
public class SetupActivity extends android.app.Activity {
}
