/*
 * Drives BleKit's scan, Wi-Fi setup and presence calls against Robolectric's Bluetooth shadows.
 * Each BleKit call runs on its own thread through bg, while the test thread plays the radio or the
 * remote device. Tests poll the shadows until BleKit has registered a scan callback, connected a
 * GATT client or fetched UUIDs. They then feed in results, characteristic changes or broadcasts,
 * and check the JSON each call returns. The adapter is switched on before every test, but
 * permissions are granted inside each test, because their absence changes the answer.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleKitTest {
  /**
   * Two distinct device addresses; near and the out-of-reach connect depend on their being
   * different.
   */
  static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";
  /**
   * Every characteristic the tests build is both readable and writable, so BleKit may read or
   * write any of them.
   */
  static final int RW = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
  Application app;
  BluetoothAdapter ad;

  /**
   * Runs before each test with a fresh application, turning the shadow adapter on so BleKit finds
   * the radio enabled.
   */
  @Before public void radio() {
    app = RuntimeEnvironment.getApplication();
    ad = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(ad).setEnabled(true);
  }

  /**
   * Starts a blocking BleKit call on a new thread and returns its future, leaving the test thread
   * free to answer the callbacks that call waits for.
   */
  static FutureTask<JSONObject> bg(Callable<JSONObject> c) {
    FutureTask<JSONObject> f = new FutureTask<>(c);
    new Thread(f).start();
    return f;
  }

  /**
   * Wraps raw advertising bytes in a scan result; the last argument is the timestamp, zero here.
   */
  static ScanResult seen(BluetoothDevice d, byte[] rec, int rssi) {
    return new ScanResult(d, ScanRecord.parseFromBytes(rec), rssi, 0);
  }

  @Test public void scanMergesPerAddressKeepingStrongestRssi() throws Exception {
    // Without the Bluetooth permissions, scan answers state "perm" at once instead of scanning.
    assertEquals("perm", BleKit.scan(app, 2000).getString("state"));
    shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    FutureTask<JSONObject> f = bg(() -> BleKit.scan(app, 0));
    while (shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().isEmpty()) Thread.sleep(20);
    ScanCallback cb = shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    // An advertising record holding a name structure and a 16-bit service list; the asserts below
    // expect the name Plug and 0x180F expanded onto the base UUID.
    byte[] plug = {5, 0x09, 'P', 'l', 'u', 'g', 3, 0x03, 0x0F, 0x18};
    // A is reported three times: at -80 with the record, at -65 with no data, and at -90 in a
    // batch. B is reported once, at -70. The merge must keep -65 as the strongest reading and
    // still keep the name and service from the earlier record, giving two entries in all.
    cb.onScanResult(1, seen(ad.getRemoteDevice(A), plug, -80));
    cb.onScanResult(1, seen(ad.getRemoteDevice(A), new byte[0], -65));
    cb.onBatchScanResults(Arrays.asList(seen(ad.getRemoteDevice(A), new byte[0], -90),
        seen(ad.getRemoteDevice(B), new byte[0], -70)));
    JSONObject out = f.get(10, TimeUnit.SECONDS);
    assertEquals("ok", out.getString("state"));
    JSONArray list = out.getJSONArray("list");
    assertEquals(2, list.length());
    JSONObject a = A.equals(list.getJSONObject(0).getString("a")) ? list.getJSONObject(0) : list.getJSONObject(1);
    assertEquals(-65, a.getInt("r"));
    assertEquals("Plug", a.getString("n"));
    assertEquals("0000180f-0000-1000-8000-00805f9b34fb", a.getJSONArray("u").getString(0));
    // An empty callback list shows BleKit stopped its scan before returning.
    assertTrue(shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  // A device at A offering svc; then(gatt) plays the device's side once connected.
  JSONObject wifi(String mode, String pass, BluetoothGattService svc, java.util.function.Consumer<BluetoothGatt> then) throws Exception {
    shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    AtomicReference<BluetoothGatt> g = new AtomicReference<>();
    // When BleKit connects to A, the interceptor exposes svc, reports the link as up and publishes
    // the client, so the test thread can act as the device.
    shadowOf(ad.getRemoteDevice(A)).setGattConnectionInterceptor(gatt -> {
      shadowOf(gatt).addDiscoverableService(svc);
      shadowOf(gatt).notifyConnection(A);
      g.set(gatt);
    });
    FutureTask<JSONObject> f = bg(() -> BleKit.wifi(app, mode, A, "ab", pass));
    while (g.get() == null) Thread.sleep(20);
    // then runs on the test thread while BleKit still waits inside bg; a null then means the
    // device only serves the values preset on svc.
    if (then != null) then.accept(g.get());
    return f.get(20, TimeUnit.SECONDS);
  }

  /**
   * Adds a read/write characteristic with an initial value (null for none) and returns it, so a
   * test can change that value later.
   */
  static BluetoothGattCharacteristic ch(BluetoothGattService s, UUID u, byte[] v) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, RW, 0);
    c.setValue(v);
    s.addCharacteristic(c);
    return c;
  }

  // Improv: after the wifi command, the device notifies state or error
  JSONObject improv(UUID which, int v, byte[][] sent) throws Exception {
    BluetoothGattService s = new BluetoothGattService(BleKit.IMPROV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    // The state starts at 2 and the error at 0; only the notification sent after the write decides
    // the outcome.
    BluetoothGattCharacteristic st = ch(s, BleKit.IMPROV_STATE, new byte[]{2});
    BluetoothGattCharacteristic err = ch(s, BleKit.IMPROV_ERR, new byte[]{0});
    ch(s, BleKit.IMPROV_RPC, null);
    ch(s, BleKit.IMPROV_RES, null);
    return wifi(null, "xyz", s, gatt -> {
      // Waits for BleKit's command write, keeps a copy of it, then answers by setting v on the
      // chosen characteristic and firing a change notification.
      try { while (shadowOf(gatt).getLatestWrittenBytes() == null) Thread.sleep(20); } catch (InterruptedException e) { }
      sent[0] = shadowOf(gatt).getLatestWrittenBytes();
      BluetoothGattCharacteristic c = which == BleKit.IMPROV_ERR ? err : st;
      c.setValue(new byte[]{(byte) v});
      shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    });
  }

  @Test public void improvSendsFramedCredentialsAndMapsTheAnswer() throws Exception {
    byte[][] sent = new byte[1][];
    // A state notification of 4 maps to "ok".
    assertEquals("ok", improv(BleKit.IMPROV_STATE, 4, sent).getString("result"));
    // The 7 counts the seven bytes that follow it (2, a, b, 3, x, y, z), and 2 and 3 are the
    // lengths of the SSID and the password. The trailing 59 is the low byte of the sum of the nine
    // bytes before it: 571 - 512.
    assertEquals(Arrays.toString(new byte[]{1, 7, 2, 'a', 'b', 3, 'x', 'y', 'z', 59}), Arrays.toString(sent[0]));
    // An error notification of 3 maps to "wrong"; this second run overwrites sent.
    assertEquals("wrong", improv(BleKit.IMPROV_ERR, 3, sent).getString("result"));
    // A device out of reach: the connect fails, and the client is released.
    AtomicReference<BluetoothGatt> g = new AtomicReference<>();
    shadowOf(ad.getRemoteDevice(B)).setGattConnectionInterceptor(gatt -> {
      g.set(gatt);
      // Status 133 with STATE_DISCONNECTED arrives straight from connect, before any service is
      // discovered.
      shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
    });
    assertEquals("disconnected", BleKit.wifi(app, null, B, "ab", "xyz").getString("why"));
    // The GATT client must end up closed even though the connection never came up.
    assertTrue(shadowOf(g.get()).isClosed());
  }

  // Shelly: the reply's length sits on RX, the reply on DATA; what DATA is given is kept in sent
  JSONObject shelly(String reply, ByteArrayOutputStream sent) throws Exception {
    byte[] r = reply.getBytes("UTF-8");
    BluetoothGattService s = new BluetoothGattService(BleKit.SHELLY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    ch(s, BleKit.SHELLY_TX, null);
    // The reply length fills only the last of four bytes, so replies built by this helper must
    // stay under 256 bytes.
    ch(s, BleKit.SHELLY_RX, new byte[]{0, 0, 0, (byte) r.length});
    // DATA appends every value BleKit writes to sent and always reads back r, whatever was
    // written.
    s.addCharacteristic(new BluetoothGattCharacteristic(BleKit.SHELLY_DATA, RW, 0) {
      @Override public boolean setValue(byte[] v) { sent.write(v, 0, v.length); return true; }
      @Override public byte[] getValue() { return r; }
    });
    // An empty password goes out as null in the config, as the assert below expects.
    return wifi(null, "", s, null);
  }

  @Test public void shellySetsWifiByRpcAndMapsErrors() throws Exception {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    assertEquals("ok", shelly("{\"id\":1,\"result\":{\"restart_required\":true}}", sent).getString("result"));
    // Both requests land in sent in order: the WiFi config with id 1, then the reboot with id 2.
    assertTrue(sent.toString("UTF-8"), sent.toString("UTF-8").startsWith("{\"id\":1,\"src\":\"pbot\",\"method\":\"WiFi.SetConfig\","
        + "\"params\":{\"config\":{\"sta\":{\"ssid\":\"ab\",\"enable\":true,\"pass\":null}}}}{\"id\":2,\"src\":\"pbot\",\"method\":\"Shelly.Reboot\"}"));
    // An error reply with code 401 maps to "locked"; sent still holds the first run's bytes, which
    // the check above has already used.
    assertEquals("locked", shelly("{\"id\":1,\"error\":{\"code\":401,\"message\":\"auth\"}}", sent).getString("result"));
  }

  @Test public void nearCountsOnlyAnAclConnect() throws Exception {
    shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    // The list mixes a lower-case A, a string that is not an address, and B; the result keys come
    // out upper-case and the bad entry is absent.
    FutureTask<JSONObject> f = bg(() -> BleKit.near(app, new JSONArray().put(A.toLowerCase()).put("nope").put(B), 1500));
    BluetoothDevice a = ad.getRemoteDevice(A), b = ad.getRemoteDevice(B);
    while (shadowOf(a).getFetchUuidsWithSdpCount() == 0) Thread.sleep(20);
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, a));
    // Runs the main looper so the broadcast reaches BleKit's receiver.
    ShadowLooper.idleMainLooper();
    while (shadowOf(b).getFetchUuidsWithSdpCount() == 0) Thread.sleep(20);
    // B answers only with ACTION_UUID, which does not mark it as near.
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, b));
    ShadowLooper.idleMainLooper();
    JSONObject out = f.get(1000, TimeUnit.MILLISECONDS);
    assertEquals("{\"" + A + "\":true,\"" + B + "\":false}", out.getJSONObject("seen").toString());
  }
}
