// Stands in for Android's removal of the device owner: Robolectric's DevicePolicyManager keeps
// the owner through clearDeviceOwnerApp, the system drops it.
package il.co.lorvitro.pbot.host;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DevicePolicyManager.class)
public class OwnerShadow extends ShadowDevicePolicyManager {
  @Implementation protected void clearDeviceOwnerApp(String pkg) {
    if (isDeviceOwnerApp(pkg)) ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
  }
}
