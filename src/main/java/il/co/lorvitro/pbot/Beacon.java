/*
 * Advertises a BLE beacon id handed out by the server and reports how strongly the watch is heard.
 * sync fetches the id on a fresh thread. Only an id of exactly eight lowercase hex digits starts
 * advertising and a fresh scan; any other reply stops both. The scan callback keeps only the
 * strongest rssi in a shared field, and a 2 s timer takes it, resets it and posts it back.
 * Advertiser, scanner and timer state live in static fields guarded by the Beacon.class lock,
 * which start, stop, listen and the rescan step share.
 */
package il.co.lorvitro.pbot;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * BLE beacon. The phone advertises an id handed out by the server
 * ("PB" manufacturer data) and listens for the watch ("PW" manufacturer data),
 * reporting the strongest rssi it hears back to the server.
 */
final class Beacon {

    /**
     * These three fields are set together in start and cleared together in stop; advertisedId is
     * what lets start skip an id it is already sending.
     */
    private static BluetoothLeAdvertiser advertiser;
    private static AdvertiseCallback advertiseCallback;
    private static String advertisedId;   // id currently advertised

    private static BluetoothLeScanner scanner;
    private static ScanCallback scanCallback;
    /**
     * -999 is a sentinel below any real rssi. The scan callback thread writes it and the timer
     * thread reads and resets it.
     */
    private static volatile int best = -999;
    private static Timer tick;
    /**
     * Both stay null until the first sync that gets a 200 reply; the report timer posts nothing
     * while either is null.
     */
    private static String host, token; // where to report what we hear

    /** Ask the server whether to advertise a beacon id, then start or stop advertising and listening. */
    static void sync(Context ctx, String host, String token) {
        // Without a host or token nothing runs and no state changes.
        if (host == null || token == null) return;
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(host + "/api/console/beacon").openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("x-token", token);
                // A non-200 reply leaves the current advertising and listening as they are.
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                byte[] body = c.getInputStream().readAllBytes();
                c.disconnect();
                JSONObject reply = new JSONObject(new String(body, "UTF-8"));
                // A reply without on=true, or without an id, gives "", which fails the pattern
                // below and turns everything off.
                String id = reply.optBoolean("on") ? reply.optString("id", "") : "";
                Beacon.host = host;
                Beacon.token = token;
                // The id must be exactly eight lowercase hex digits, e.g. "0a1b2c3d"; "0A1B2C3D"
                // or a seven-digit id turns the beacon off.
                if (id.matches("[0-9a-f]{8}")){
                    start(ctx, id);
                    // listen(ctx, true) returns at once while a scan runs, so turning it off first
                    // forces a new scanner, callback and timer.
                    listen(ctx, false);   // restart listening from scratch
                    listen(ctx, true);
                }
                else {
                    stop();
                    listen(ctx, false);
                }
            } catch (Exception e) {
                // Any failure, a parse error included, leaves the previous state untouched.
                Log.w("PbotBeacon", "sync " + e);
            }
        }, "pbot-beacon").start();
    }

    /**
     * Callers also include listen's siblings through sync; this method, stop, listen and the
     * failure callback all lock Beacon.class.
     */
    synchronized static void start(Context ctx, String id) {
        if (id.equals(advertisedId)) return;   // already advertising it
        // Stopping first keeps at most one advertise callback registered.
        stop();
        try {
            // as device owner, grant the advertise permission ourselves
            try {
                DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
                // Only a device owner on Android 12 or later grants BLUETOOTH_ADVERTISE here; if
                // this fails, startAdvertising may throw the SecurityException caught below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName()))
                    dpm.setPermissionGrantState(new ComponentName(ctx, AdminReceiver.class),
                            ctx.getPackageName(), Manifest.permission.BLUETOOTH_ADVERTISE,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            } catch (Exception ignored) {}
            BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
            BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
            // Returning here leaves advertisedId null, so the next sync tries again.
            if (ad == null || !ad.isEnabled()) return;
            advertiser = ad.getBluetoothLeAdvertiser();
            if (advertiser == null) return;

            // "PB" + the 4 id bytes
            byte[] payload = new byte[6];
            payload[0] = 'P';
            payload[1] = 'B';
            // Each pair of hex digits becomes one byte: "0a1b2c3d" gives
            // 'P','B',0x0a,0x1b,0x2c,0x3d.
            for (int i = 0; i < 4; i++)
                payload[2 + i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);

            // The advertisement is non-connectable and has no timeout, so it runs until stop is
            // called.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(false)
                    .setTimeout(0)   // never time out
                    .build();
            // 0xFFFF is the company id that the scan filter also uses. The device name and tx
            // power are left out so the payload is only these six bytes.
            AdvertiseData data = new AdvertiseData.Builder()
                    .addManufacturerData(0xFFFF, payload)
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .build();

            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings s) {
                    Log.i("PbotBeacon", "on " + id);
                }

                @Override
                public void onStartFailure(int code) {
                    Log.w("PbotBeacon", "failed " + code);
                    // The identity check keeps a late failure from an older, replaced callback
                    // from clearing the id of a newer advertisement.
                    synchronized (Beacon.class) { if (advertiseCallback == this) advertisedId = null; }   // the next sync tries again
                }
            };
            advertiser.startAdvertising(settings, data, advertiseCallback);
            // The id is recorded as soon as the request is made, before onStartSuccess; only
            // onStartFailure clears it again.
            advertisedId = id;
        } catch (SecurityException e) {
            Log.w("PbotBeacon", "no permission: " + e);
        } catch (Exception e) {
            Log.w("PbotBeacon", "start " + e);
        }
    }

    /**
     * The fields are cleared even when stopAdvertising throws.
     */
    synchronized static void stop() {
        try {
            if (advertiser != null && advertiseCallback != null)
                advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception ignored) {}
        advertiser = null;
        advertiseCallback = null;
        advertisedId = null;
    }

      /** Start a low-latency scan for the watch's "PW" manufacturer data. */
      private static void scanOn() {
          // The filter passes only manufacturer data under company id 0xFFFF that starts with
          // 'P','W'.
          List<ScanFilter> filters = new ArrayList<>();
          filters.add(new ScanFilter.Builder()
                  .setManufacturerData(0xFFFF, new byte[]{'P','W'}).build());
          // scanner and scanCallback must already be set; both callers hold the Beacon.class lock.
          scanner.startScan(filters,new ScanSettings.Builder()
                  .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
      }

      /** Start or stop listening for the watch. The scan only records the best rssi;
       *  reporting runs on its own timer below. */
      synchronized static void listen(Context ctx, boolean on){
          // A non-null scanCallback means listening, so repeated on calls or repeated off calls do
          // nothing.
          if (on == (scanCallback != null)) return;
          try {
              if (!on) {
                  // The timer is cancelled first so no report or rescan runs after listening
                  // stops.
                  if (tick != null) tick.cancel();
                  tick = null;
                  if (scanner != null) scanner.stopScan(scanCallback);
                  scanCallback = null;
                  return;
              }
              try {
                  DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
                  // This is the same device-owner grant as in start, here for BLUETOOTH_SCAN.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName()))
                      dpm.setPermissionGrantState(new ComponentName(ctx, AdminReceiver.class),
                              ctx.getPackageName(), Manifest.permission.BLUETOOTH_SCAN,
                              DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
              } catch (Exception ignored) {}
              BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
              BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
              // scanCallback is still null here, so a later call can try again.
              if (ad == null || !ad.isEnabled()) return;
              scanner = ad.getBluetoothLeScanner();
              if (scanner == null) return;
              scanCallback = new ScanCallback() {
                  @Override
                  public void onScanResult(int type, ScanResult r) {
                      // Only the maximum is kept: -80, then -70, then -90 leaves -70.
                      if (r.getRssi() > best) best = r.getRssi();
                  }

                  @Override
                  public void onBatchScanResults(List<ScanResult> rs) {
                      // Batched results are folded into the same maximum.
                      for (ScanResult r : rs) onScanResult(0, r);
                  }

                  @Override
                  public void onScanFailed(int code) {
                      Log.w("PbotBeacon", "listen failed " + code);
                  }
             };
             // scans can go stale; the timer restarts the scan periodically
             scanOn();
             // This is a daemon timer, so it does not keep the process alive.
             tick = new Timer("pbot-hear", true);
             // The first run comes 2 s after start, then every 2 s after each run.
             tick.schedule(new TimerTask() {
                 // n counts this timer's ticks: 300 ticks of 2 s is a rescan every 600 s.
                 int n = 0;
                 @Override
                 public void run() {
                     if (++n % 300 == 0) {      // every 300 ticks of 2 s: restart the scan
                         // Taking the lock keeps the rescan from interleaving with listen(ctx,
                         // false).
                         synchronized (Beacon.class) {
                             try {
                                 // listen(ctx, false) may already have cleared these fields.
                                 if (scanner != null && scanCallback != null) {
                                     scanner.stopScan(scanCallback);
                                     scanOn();
                                 }
                             } catch (Exception e) {
                                 Log.w("PbotBeacon","rescan " + e);
                             }
                         }
                     }
                     // report the best rssi of this tick, only if at least -105
                     int b = best;
                     // Taking and resetting the value makes each report cover only the time since
                     // the last tick; a tick that heard nothing leaves -999, which the threshold
                     // drops.
                     best = -999;
                     // -104 is reported and -106 is not, so ticks that are silent or weak send no
                     // request.
                     if (b < -105) return;
                     if (host == null || token == null) return;

                     HttpURLConnection c = null;
                     try {
                         c = (HttpURLConnection) new URL(host + "/api/console/hear").openConnection();
                         c.setConnectTimeout(4000);
                         c.setReadTimeout(4000);
                         c.setRequestMethod("POST");
                         c.setDoOutput(true);
                         c.setRequestProperty("x-token",token);
                         c.setRequestProperty("Content-Type", "application/json");
                         // The body is a single field, e.g. {"rssi":-72}.
                         c.getOutputStream().write(("{\"rssi\":" + b + "}").getBytes("UTF-8"));
                         // Reading the response code completes the request; its value is not used.
                         c.getResponseCode();
                         } catch (Exception e) {
                             Log.w("PbotBeacon", "hear " + e);
                         } finally {
                             if (c != null) c.disconnect();
                         }
                     }
                 },2000, 2000);
             Log.i("PbotBeacon", "listening for the watch");
         } catch (SecurityException e) {
             Log.w("PbotBeacon", "listen: no permission " + e);
             // Clearing the callback lets the guard at the top accept a later attempt to listen.
             scanCallback = null;
         } catch (Exception e) {
             Log.w("PbotBeacon", "listen " + e);
             scanCallback = null;
         }
    }
}
