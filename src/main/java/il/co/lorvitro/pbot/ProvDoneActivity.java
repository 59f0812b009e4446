package il.co.lorvitro.pbot;

// Provisioning completion: stores the admin extras, applies the kiosk,
// starts the service and the setup.
public class ProvDoneActivity extends android.app.Activity {
    @Override
    protected void onCreate(android.os.Bundle s) {
        super.onCreate(s);
        ProvModeActivity.keep(this, getIntent());
        try { Kiosk.apply(this); } catch (Exception e) {}
        try { LauncherActivity.startSense(this); } catch (Exception e) {}
        Setup.get(this).start();
        setResult(RESULT_OK);
        finish();
    }
}
