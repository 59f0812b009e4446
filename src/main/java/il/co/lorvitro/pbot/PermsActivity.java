/*
 * Walks the user through a fixed sequence of permission and settings steps, launching one screen
 * or dialog at a time and moving on each time the activity resumes. The step index and the waiting
 * flag hold the position between resumes, and a fresh report is read before every step so that
 * changes made on the previous screen are seen. Once the steps are done, it starts the service and
 * closes.
 */
package il.co.lorvitro.pbot;

// Walks through the system permission steps one at a time; opened with
// ?only=<name> it handles a single step.
public class PermsActivity extends android.app.Activity {

    /**
     * Step filter taken from the query parameter: "all" runs every step, and any other value runs
     * only the step with that name.
     */
    private String only = "all";
    /**
     * Index into STEPS. It advances before each ask, so returning from a settings screen continues
     * with the following step rather than repeating it.
     */
    private int step = 0;
    /**
     * True while the runtime permission dialog is showing, so the resume that follows the dialog's
     * own pause does not start another step too early.
     */
    private boolean waiting = false;

    private final static String[] STEPS = {
        "rt", "locon", "bton", "write", "overlay", "admin", "install"
    };

    @Override
    protected void onCreate(android.os.Bundle s) {
        super.onCreate(s);
        android.net.Uri u = getIntent() != null ? getIntent().getData() : null;
        String o = u != null ? u.getQueryParameter("only") : null;
        if (o != null) only = o;
        // "app" only opens this app's details screen and finishes without running any steps.
        if ("app".equals(only)) {
            open(new android.content.Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + getPackageName())));
            finish();
            return;
        }
        // "bt" and "loc" both map to the runtime-permission step.
        if ("bt".equals(only) || "loc".equals(only)) only = "rt";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first launch and again on each return from an opened screen.
        if (!waiting) next();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // onResume follows the dialog and goes on to the next step.
        waiting = false;
    }

    private void next() {
        while (step < STEPS.length) {
            String one = STEPS[step++];
            // With only="write", the loop skips rt, locon and bton, then asks for write. After the
            // user returns, the loop runs out and the service starts.
            if (!"all".equals(only) && !only.equals(one)) continue;
            if (ask(one)) return;
        }
        // Nothing left: start the service and close.
        LauncherActivity.startSense(this);
        finish();
    }

    /**
     * Returns true when a screen or dialog was launched, so next() stops until the next resume. It
     * returns false when the step is already satisfied or does not apply, and any exception also
     * counts as false.
     */
    private boolean ask(String one) {
        try {
            org.json.JSONObject r = report(this);
            if ("rt".equals(one)) {
                if (BleKit.all(this)) return false;
                waiting = true;
                requestPermissions(BleKit.perms(), 8);
                return true;
            }
            if ("locon".equals(one) && !r.optBoolean("locon")) {
                return open(new android.content.Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
            // Offers to turn Bluetooth on only if the device has it, it is off, and the "bt"
            // permissions are granted.
            if ("bton".equals(one) && r.optBoolean("hasbt") && !r.optBoolean("bton") && r.optBoolean("bt")) {
                return open(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
            if ("write".equals(one) && !r.optBoolean("write")) {
                return open(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    android.net.Uri.parse("package:" + getPackageName())));
            }
            if ("install".equals(one) && !r.optBoolean("install")) {
                return open(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + getPackageName())));
            }
            if ("admin".equals(one) && !r.optBoolean("admin")) {
                android.content.Intent a = new android.content.Intent(
                    android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                a.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, SenseService.admin(this));
                a.putExtra(android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "כדי ש-Pbot יכבה את המסך לגמרי בלילה ויחזיר אותו בבוקר. רק נעילת מסך – שום דבר אחר.");
                // Request code 9; onResume continues the walk after the user returns.
                try { startActivityForResult(a, 9); return true; } catch (Exception e) { return false; }
            }
            if ("overlay".equals(one) && !r.optBoolean("overlay")) {
                return open(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:" + getPackageName())));
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns false when the intent cannot be started, for example when no activity handles the
     * action, so the step is skipped.
     */
    private boolean open(android.content.Intent i) {
        try { startActivity(i); return true; } catch (Exception e) { return false; }
    }

    // Current state of every permission and radio the steps check.
    static org.json.JSONObject report(android.content.Context c) {
        // If a check throws, the keys after it are never written. optBoolean then reads them as
        // false, which callers treat as not granted.
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            // Below Android 12 there are no runtime Bluetooth permissions, so this is always true
            // there.
            r.put("bt", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
                (c.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED
                 && c.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED));
            r.put("loc", c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED);
            r.put("locon", locOn(c));
            String st = BleKit.state(c);
            // Counts as on when BleKit reports "ok", or reports "perm" while the adapter itself is
            // enabled.
            r.put("bton", "ok".equals(st) || ("perm".equals(st) && btEnabledRaw(c)));
            r.put("hasbt", !"none".equals(st));
            r.put("write", android.provider.Settings.System.canWrite(c));
            r.put("admin", SenseService.adminOn(c));
            r.put("install", Updater.canInstall(c));
            r.put("overlay", android.provider.Settings.canDrawOverlays(c));
        } catch (Exception e) {}
        return r;
    }

    static boolean locOn(android.content.Context c) {
        try {
            android.location.LocationManager lm =
                (android.location.LocationManager) c.getSystemService(android.content.Context.LOCATION_SERVICE);
            if (lm == null) return false;
            // From Android 9 this uses the master location switch; earlier, either the GPS or the
            // network provider being enabled counts.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) { return false; }
    }

    /**
     * Reads the adapter state directly, returning false when the service or adapter is missing or
     * the call throws.
     */
    private static boolean btEnabledRaw(android.content.Context c) {
        try {
            android.bluetooth.BluetoothManager bm =
                (android.bluetooth.BluetoothManager) c.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
            return bm != null && bm.getAdapter() != null && bm.getAdapter().isEnabled();
        } catch (Exception e) { return false; }
    }
}
