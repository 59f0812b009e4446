package il.co.lorvitro.pbot;

// Tells provisioning which mode to use and stores the admin extras
// (the join code).
public class ProvModeActivity extends android.app.Activity {
    @Override
    protected void onCreate(android.os.Bundle s) {
        super.onCreate(s);
        keep(this, getIntent());
        android.content.Intent r = new android.content.Intent();
        r.putExtra(android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_MODE,
            android.app.admin.DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(RESULT_OK, r);
        finish();
    }

    // Reads the admin extras from a provisioning intent and joins with them.
    static void keep(android.content.Context c, android.content.Intent intent) {
        try {
            android.os.PersistableBundle e = intent == null ? null
                : intent.getParcelableExtra(
                    android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            if (e != null && e.getString("c") != null) {
                Setup.join(c, e.getString("c"), e.getString("h"));
            }
        } catch (Exception ignored) {}
    }
}
