package il.co.lorvitro.pbot;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks for the Bluetooth permissions if missing, asks to turn Bluetooth on
 * if it is off, then finishes.
 */
public class BtPermActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (BleKit.all(this)) {
            askBluetoothOnAndFinish();
            return;
        }

        requestPermissions(BleKit.perms(), 7);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        askBluetoothOnAndFinish();
    }

    private void askBluetoothOnAndFinish() {
        // radio off: ask to turn it on
        if ("off".equals(BleKit.state(this)))
            try {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Exception ignored) {
            }
        finish();
    }
}
