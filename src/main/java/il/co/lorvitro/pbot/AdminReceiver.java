package il.co.lorvitro.pbot;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Our device admin receiver.
 *
 * Only has special powers once the app is the device owner.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    // Provisioning finished: keep the provisioning extras, lock down, then run the setup.
    @Override
    public void onProfileProvisioningComplete(Context ctx, Intent intent) {
        ProvModeActivity.keep(ctx, intent);
        try { Kiosk.apply(ctx); } catch (Exception ignored) {}
        Setup.get(ctx).start();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        if ("android.app.action.DEVICE_OWNER_CHANGED".equals(action)
                || "android.app.action.DEVICE_ADMIN_ENABLED".equals(action)) {
            // we just became owner/admin: apply the lock and bring our own screen forward
            if (Kiosk.on(ctx)) {
                try {
                    Kiosk.apply(ctx);
                    SharedPreferences p = LauncherActivity.prefs(ctx);
                    Intent step;
                    if (p.getBoolean("paired", false)
                            && (p.getBoolean("setup", false) || "owner".equals(p.getString("sdone", null))))
                        step = new Intent(ctx, SetupActivity.class);
                    else
                        step = Kiosk.main(ctx);
                    ctx.startActivity(step.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {}
            }
        }
    }

}
