/*
 * Runs Beacon.sync against the test server twice. With the beacon on, it must advertise the
 * server's id, scan for the watch and report what it hears; with the beacon off, it must stop
 * both.
 */
package il.co.lorvitro.pbot;

import static il.co.lorvitro.pbot.SenseServiceTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import il.co.lorvitro.pbot.host.PbotServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
  @Test public void advertisesTheServersIdAndReportsTheWatch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter ad = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(ad).setEnabled(true);
    PbotServer srv = PbotServer.start(0);
    try {
      srv.beaconOn = true;
      srv.beaconId = "0a1b2c3d";
      String t = srv.claim();
      Beacon.sync(app, srv.origin(), t);   // as SenseService calls it on a link and every 30 minutes
      ShadowBluetoothLeScanner sc = shadowOf(ad.getBluetoothLeScanner());
      // until polls, so the scan may come up after sync has returned.
      until(() -> !sc.getActiveScans().isEmpty());
      // The advertisement holds 'P','B' and then the hex id "0a1b2c3d" as the four bytes 0x0a 0x1b
      // 0x2c 0x3d, read here under manufacturer id 0xFFFF.
      assertArrayEquals(new byte[]{'P', 'B', 0x0a, 0x1b, 0x2c, 0x3d},
          shadowOf(ad.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF));
      ShadowBluetoothLeScanner.ScanParams p = sc.getActiveScans().get(0);
      // The first scan filter passes only adverts whose manufacturer data is 'P','W'.
      assertArrayEquals(new byte[]{'P', 'W'}, p.scanFilters().get(0).getManufacturerData());
      // the watch heard twice within a tick: the strongest is reported
      BluetoothDevice w = ad.getRemoteDevice("AA:BB:CC:DD:EE:03");
      p.scanCallback().onScanResult(1, new ScanResult(w, null, -80, 0));
      p.scanCallback().onScanResult(1, new ScanResult(w, null, -60, 0));
      // The report reaches the server later than the callback, so the test waits for hears to
      // fill; its body is only the RSSI as JSON.
      until(() -> !srv.hears.isEmpty());
      assertEquals("{\"rssi\":-60}", srv.hears.get(0));
      // the server turns it off: no advertising, no listening
      srv.beaconOn = false;
      Beacon.sync(app, srv.origin(), t);
      until(() -> sc.getActiveScans().isEmpty());
      assertEquals(0, shadowOf(ad.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    } finally { srv.stop(); }
  }
}
