/*
 * Provides blocking Bluetooth helpers that return JSON: a timed BLE scan that merges
 * advertisements per address, a wifi provisioning routine that connects over GATT and speaks
 * either the Improv or the Shelly protocol, and a proximity check for bonded devices. Every entry
 * point first calls state(), so a missing adapter, a missing permission or a disabled radio ends
 * the call early with that state. GATT work goes through the Gatt callback, which turns each
 * asynchronous callback into a tagged array on a queue. open() connects and discovers services,
 * the protocol routine then writes, reads and polls that queue, and close() always runs
 * afterwards. The calling thread blocks for up to tens of seconds.
 */
package il.co.lorvitro.pbot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small BLE kit: short BLE scans, sending wifi credentials to a device
 * (Shelly or Improv over GATT), and telling which bonded devices are in range.
 */
class BleKit {

    /**
     * Service and characteristic UUIDs looked up after discovery: IMPROV and SHELLY are service
     * UUIDs and the others are characteristics inside them. CCCD is the standard Client
     * Characteristic Configuration descriptor used to switch on notifications.
     */
    static final UUID IMPROV = UUID.fromString("00467768-6228-2272-4663-277478268000");
    static final UUID IMPROV_STATE = UUID.fromString("00467768-6228-2272-4663-277478268001");
    static final UUID IMPROV_ERR = UUID.fromString("00467768-6228-2272-4663-277478268002");
    static final UUID IMPROV_RPC = UUID.fromString("00467768-6228-2272-4663-277478268003");
    static final UUID IMPROV_RES = UUID.fromString("00467768-6228-2272-4663-277478268004");
    static final UUID SHELLY = UUID.fromString("5f6d4f53-5f52-5043-5f53-56435f49445f");
    static final UUID SHELLY_DATA = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f");
    static final UUID SHELLY_TX = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f");
    static final UUID SHELLY_RX = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** ok | off | perm | none */
    static String state(Context ctx) {
        // The checks run in a fixed order. No adapter gives none before permissions are looked at,
        // and isEnabled is asked only after permissions pass because it can throw; any throw there
        // is reported as perm.
        BluetoothAdapter ad = null;
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) ad = bm.getAdapter();
        if (ad == null) return "none";
        if (!granted(ctx)) return "perm";
        try {
            if (!ad.isEnabled()) return "off";
        } catch (Exception e) {
            return "perm";
        }
        return "ok";
    }

    /**
     * Runtime permissions to request from the user: on API 31 and later, the three Bluetooth
     * permissions plus fine location; earlier, only fine location.
     */
    static String[] perms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_ADVERTISE", "android.permission.ACCESS_FINE_LOCATION"};
        } else {
            return new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        }
    }

    /** Permissions needed for scanning and connecting. */
    static boolean granted(Context ctx) {
        // On API 31 and later only scan and connect are required, so a missing advertise or
        // location grant does not make state() report perm.
        String[] need = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
                : new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        for (String p : need)
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /** All permissions, including advertise. */
    static boolean all(Context ctx) {
        // Stricter than granted(): every entry of perms() must be granted, so on API 31 and later
        // a missing location grant returns false here.
        for (String p : perms())
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Returns null when the Bluetooth service is unavailable. Callers use it only after state()
     * returned ok, which has already shown that an adapter exists.
     */
    private static BluetoothAdapter adapter(Context ctx) {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    // ---- scan -------------------------------------------------------------

    /**
     * Short BLE scan, returns {state, list:[{a,n,r,u:[uuids],s:[service-data uuids],m:[manufacturer ids]}...]}.
     * Blocking, the window is clamped to 2..15 seconds.
     */
    static JSONObject scan(Context ctx, int millis) {
        // The state and an empty list are put first, so every early return still has the full
        // {state, list} shape.
        JSONObject out = new JSONObject();
        try {
            String st = state(ctx);
            out.put("state", st);
            JSONArray list = new JSONArray();
            out.put("list", list);
            if (!"ok".equals(st)) return out;
            // The scanner can be null even though state() said ok, and that case is reported as
            // off.
            BluetoothLeScanner ls = adapter(ctx).getBluetoothLeScanner();
            if (ls == null) {
                out.put("state", "off");
                return out;
            }
            // Results are keyed by device address. Scan callbacks run on another thread while this
            // one sleeps, so every access is synchronized on the map.
            Map<String, JSONObject> seen = new HashMap<>();
            ScanCallback cb = new ScanCallback() {
                @Override
                public void onScanResult(int type, ScanResult res) {
                    add(seen, res);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult r : results) add(seen, r);
                }
            };
            // A null filter list reports every advertiser. Low-latency mode scans continuously so
            // that more advertisements land in the short window.
            ls.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);
            try {
                // Clamps the window: 500 ms becomes 2000, 30000 becomes 15000, and 6000 stays
                // 6000. An interrupt only ends the sleep early, and whatever was gathered is
                // returned.
                Thread.sleep(Math.max(2000, Math.min(15000, millis)));
            } catch (InterruptedException ignored) {
            }
            try {
                // A failing stop is ignored so the gathered results are still returned.
                ls.stopScan(cb);
            } catch (Exception ignored) {
            }
            synchronized (seen) {
                // At most 120 devices are returned. When more were seen, HashMap iteration order
                // decides which are kept, not signal strength.
                for (JSONObject j : seen.values()) if (list.length() < 120) list.put(j);
            }
        } catch (Exception e) {
            try {
                // An unexpected failure keeps the list built so far but marks the state as error.
                out.put("state", "error");
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static void add(Map<String, JSONObject> seen, ScanResult res) {
        try {
            // A failure while decoding one result drops only that result; the scan goes on.
            String a = res.getDevice().getAddress();
            synchronized (seen) {
                JSONObject j = seen.get(a);
                // A device seen again only raises its stored RSSI, and only when the new reading
                // is stronger: a stored -80 with a new -65 becomes -65, while a new -90 leaves
                // -80. Name and UUIDs come from the first advertisement only.
                if (j != null) {
                    if (res.getRssi() > j.optInt("r", -999)) j.put("r", res.getRssi());
                    return;
                }
                j = new JSONObject();
                ScanRecord rec = res.getScanRecord();
                String nm = rec != null ? rec.getDeviceName() : null;
                // Falls back to the device's cached name when the advertisement carries none. That
                // call may throw, in which case the entry simply has no n.
                if (nm == null) try {
                    nm = res.getDevice().getName();
                } catch (Exception ignored) {
                }
                j.put("a", a);
                // Names longer than 40 characters are cut to their first 40.
                if (nm != null) j.put("n", nm.length() > 40 ? nm.substring(0, 40) : nm);
                j.put("r", res.getRssi());
                // u lists the advertised service UUIDs, s the UUIDs keyed in service data, and m
                // the manufacturer company ids. Each key is added only when its array is
                // non-empty.
                if (rec != null) {
                    JSONArray u = new JSONArray();
                    if (rec.getServiceUuids() != null)
                        for (ParcelUuid pu : rec.getServiceUuids()) u.put(pu.getUuid().toString());
                    if (u.length() > 0) j.put("u", u);
                    JSONArray s = new JSONArray();
                    if (rec.getServiceData() != null)
                        for (ParcelUuid pu : rec.getServiceData().keySet()) s.put(pu.getUuid().toString());
                    if (s.length() > 0) j.put("s", s);
                    SparseArray<byte[]> mf = rec.getManufacturerSpecificData();
                    JSONArray m = new JSONArray();
                    if (mf != null) for (int i = 0; i < mf.size(); i++) m.put(mf.keyAt(i));
                    if (m.length() > 0) j.put("m", m);
                }
                seen.put(a, j);
            }
        } catch (Exception ignored) {
        }
    }

    // ---- GATT connection --------------------------------------------------

    private static class Gatt extends BluetoothGattCallback {
        /**
         * Every callback becomes an array whose first element names the event. conn, svc, mtu, w,
         * d and r carry a status or value, and n carries the characteristic UUID and the notified
         * bytes. The queue is unbounded and is drained both by wait() and by the protocol loops
         * that poll it directly.
         */
        final LinkedBlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        /**
         * Set by open() after connectGatt returns. Callbacks that fire before that only touch the
         * queue, so they do not need it.
         */
        BluetoothGatt g;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any status other than success, or a state other than connected, is queued as a false
            // conn event, which wait() turns into a disconnected error.
            q.offer(new Object[]{"conn", newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            q.offer(new Object[]{"svc", status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            q.offer(new Object[]{"mtu", mtu});
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            q.offer(new Object[]{"w", status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            q.offer(new Object[]{"d", status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // A failed read is queued with a null value, so read() can throw read failed.
            q.offer(new Object[]{"r", status == BluetoothGatt.GATT_SUCCESS ? c.getValue() : null});
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            q.offer(new Object[]{"n", c.getUuid(), c.getValue()});
        }

        /** Wait for an event by name; returns the event array or throws. */
        Object[] wait(String name, long ms) throws Exception {
            // Polls with whatever time is left until the deadline. Events with other names are
            // taken off the queue and dropped, except a false conn event, which aborts at once.
            // For example, wait("w", 8000) skips an mtu event and returns the first w event.
            long end = System.currentTimeMillis() + ms;
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new Exception("timeout " + name);
                Object[] o = q.poll(left, TimeUnit.MILLISECONDS);
                if (o == null) throw new Exception("timeout " + name);
                if ("conn".equals(o[0]) && !(Boolean) o[1]) throw new Exception("disconnected");
                if (name.equals(o[0])) return o;
            }
        }

        /**
         * Needs finished service discovery. A missing service and a missing characteristic both
         * end in the same no characteristic error.
         */
        BluetoothGattCharacteristic ch(UUID s, UUID c) throws Exception {
            BluetoothGattService svc = g.getService(s);
            BluetoothGattCharacteristic ch = svc != null ? svc.getCharacteristic(c) : null;
            if (ch == null) throw new Exception("no characteristic");
            return ch;
        }

        void write(BluetoothGattCharacteristic ch, byte[] b) throws Exception {
            // Write with response, so the device acknowledges each write. A false return from
            // writeCharacteristic means no request was started and no w event would come, so it
            // fails at once instead of timing out.
            ch.setValue(b);
            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!g.writeCharacteristic(ch)) throw new Exception("write refused");
            if (!(Boolean) wait("w", 8000)[1]) throw new Exception("write failed");
        }

        byte[] read(BluetoothGattCharacteristic ch) throws Exception {
            // Same pattern as write(): a refused request fails at once, and otherwise the value
            // from the r event is returned. A null value means the read reported an error status.
            if (!g.readCharacteristic(ch)) throw new Exception("read refused");
            byte[] b = (byte[]) wait("r", 8000)[1];
            if (b == null) throw new Exception("read failed");
            return b;
        }

        void notify(BluetoothGattCharacteristic ch) throws Exception {
            // The local setting alone does not make the device send notifications; the descriptor
            // write asks the device to do so. With no CCCD, or a refused descriptor write, the
            // method returns without waiting and without an error.
            g.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
            if (d != null) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (g.writeDescriptor(d)) wait("d", 8000);
            }
        }
    }

    private static Gatt open(Context ctx, String addr) throws Exception {
        // The device is built straight from the address without scanning. autoConnect false with
        // LE transport makes this a direct LE connection attempt.
        BluetoothAdapter ad = adapter(ctx);
        BluetoothDevice dv = ad.getRemoteDevice(addr);
        Gatt gt = new Gatt();
        gt.g = dv.connectGatt(ctx, false, gt, BluetoothDevice.TRANSPORT_LE);
        if (gt.g == null) throw new Exception("connect refused");
        // Connection and discovery get 15 seconds each, and services must be discovered before
        // ch() can find anything. A failure releases the client before it is thrown.
        try {
            gt.wait("conn", 15000);
            if (!gt.g.discoverServices()) throw new Exception("discover refused");
            if (!(Boolean) gt.wait("svc", 15000)[1]) throw new Exception("discover failed");
        } catch (Exception e) { close(gt); throw e; }
        return gt;
    }

    private static void close(Gatt gt) {
        // Null handles from a failed open are skipped. A disconnect failure is caught on its own
        // so close still releases the client.
        try {
            if (gt != null && gt.g != null) {
                try {
                    gt.g.disconnect();
                } catch (Exception ignored) {
                }
                gt.g.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends wifi credentials to the device over BLE.
     * Returns {result:ok|locked|wrong|button|failed|unsupported|perm|error, why?, url?}.
     */
    static JSONObject wifi(Context ctx, String mode, String addr, String ssid, String pass) {
        JSONObject out = new JSONObject();
        Gatt gt = null;
        try {
            // Any state other than ok, including off and none, is reported as perm.
            if (!"ok".equals(state(ctx))) return out.put("result", "perm");
            // The SSID must be 1 to 32 characters and the password at most 64. Null arguments
            // throw here and end as error.
            if (ssid.isEmpty() || ssid.length() > 32 || pass.length() > 64)
                return out.put("result", "error");
            gt = open(ctx, addr);
            // Improv is used when asked for, or when the device offers the Improv service and
            // Shelly was not asked for; otherwise the Shelly service is tried. So mode shelly on a
            // device with only Improv gives unsupported, and mode improv on a device without
            // Improv ends in a no characteristic error.
            if ("improv".equals(mode) || gt.g.getService(IMPROV) != null && !"shelly".equals(mode))
                improv(gt, ssid, pass, out);
            else if (gt.g.getService(SHELLY) != null) shelly(gt, ssid, pass, out);
            else return out.put("result", "unsupported");
        } catch (Exception e) {
            try {
                // Every thrown error becomes result error with the exception message as why; this
                // includes timeouts, refusals and disconnects from the helpers. The text null is
                // stored when the message is null.
                out.put("result", "error").put("why", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        } finally {
            // Runs on every path, including the unsupported return.
            close(gt);
        }
        return out;
    }

    /** Improv Wi-Fi over BLE: send the wifi settings command, wait for the result. */
    private static void improv(Gatt gt, String ssid, String pass, JSONObject out) throws Exception {
        BluetoothGattCharacteristic st = gt.ch(IMPROV, IMPROV_STATE);
        BluetoothGattCharacteristic err = gt.ch(IMPROV, IMPROV_ERR);
        BluetoothGattCharacteristic rpc = gt.ch(IMPROV, IMPROV_RPC);
        BluetoothGattCharacteristic res = gt.ch(IMPROV, IMPROV_RES);
        // Notifications are switched on before the state is read, so a state change right after
        // the read still reaches the queue.
        gt.notify(st);
        gt.notify(err);
        gt.notify(res);
        // Only the first byte of the state value is used; an empty value throws and ends as error.
        byte cur = gt.read(st)[0];
        // state 1 means authorization is needed: wait up to a minute for it
        if (cur == 0x01) {
            long end = System.currentTimeMillis() + 60000;
            while (cur == 0x01 && System.currentTimeMillis() < end) {
                // The queue is polled directly, one second at a time, and only state notifications
                // count. Other events, including a disconnect, are discarded, and the loop simply
                // runs to its deadline.
                Object[] o = gt.q.poll(1000, TimeUnit.MILLISECONDS);
                if (o != null && "n".equals(o[0]) && IMPROV_STATE.equals(o[1]))
                    cur = ((byte[]) o[2])[0];
            }
            // Authorization never arrived within the minute, so the caller is told to press the
            // device button.
            if (cur == 0x01) {
                out.put("result", "button");
                return;
            }
        }
        // State 4 counts as already provisioned, so no credentials are sent.
        if (cur == 0x04) {
            out.put("result", "ok").put("already", true);
            return;
        }
        byte[] sb = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pb = pass.getBytes(StandardCharsets.UTF_8);
        // Command layout: command 1, payload length, SSID length, SSID bytes, password length,
        // password bytes, then a checksum. For SSID ab and password xyz the data is
        // 1,7,2,a,b,3,x,y,z (9 bytes). Its byte values sum to 571, so the appended checksum is 571
        // & 0xff = 59.
        byte[] data = new byte[3 + sb.length + 1 + pb.length];
        data[0] = 1;
        data[1] = (byte) (sb.length + 2 + pb.length);
        data[2] = (byte) sb.length;
        System.arraycopy(sb, 0, data, 3, sb.length);
        data[3 + sb.length] = (byte) pb.length;
        System.arraycopy(pb, 0, data, 4 + sb.length, pb.length);
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        byte[] cmd = new byte[data.length + 1];
        System.arraycopy(data, 0, cmd, 0, data.length);
        cmd[data.length] = (byte) (sum & 0xff);
        // write() consumes the write acknowledgement, so only notifications are left for the loop
        // below.
        gt.write(rpc, cmd);
        // For up to 45 seconds, notifications decide the outcome in arrival order. A non-zero
        // error byte fails, an RPC result for command 1 may supply a url, and state 4 means
        // success. A url seen before a later error or timeout stays in the output.
        long end = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < end) {
            Object[] o = gt.q.poll(1000, TimeUnit.MILLISECONDS);
            if (o == null || !"n".equals(o[0])) continue;
            byte[] v = (byte[]) o[2];
            if (IMPROV_ERR.equals(o[1]) && v.length > 0 && v[0] != 0) {
                // Error code 3 is reported as wrong and any other non-zero code as failed; why
                // holds the raw code, for example improv 3.
                out.put("result", v[0] == 3 ? "wrong" : "failed").put("why", "improv " + v[0]);
                return;
            }
            if (IMPROV_RES.equals(o[1]) && v.length > 3 && v[0] == 1) {
                // v[2] is read as the length of the first string, which starts at index 3. It is
                // used only when it fits: a length of 5 needs at least 8 bytes.
                int ul = v[2] & 0xff;
                if (ul > 0 && 3 + ul <= v.length)
                    out.put("url", new String(v, 3, ul, StandardCharsets.UTF_8));
            }
            if (IMPROV_STATE.equals(o[1]) && v.length > 0 && v[0] == 0x04) {
                out.put("result", "ok");
                return;
            }
        }
        // Reached only when neither an error nor state 4 arrived in time.
        out.put("result", "failed").put("why", "timeout");
    }

    /** Shelly gen2 over BLE: length on TX, payload on DATA, reply length on RX. */
    private static void shelly(Gatt gt, String ssid, String pass, JSONObject out) throws Exception {
        // ask for a larger MTU; the payload is still sent in 180-byte chunks
        if (gt.g.requestMtu(247)) try {
            // A refused request skips the wait, and a timeout or disconnect while waiting is
            // ignored, so the transfer goes ahead either way.
            gt.wait("mtu", 4000);
        } catch (Exception ignored) {
        }
        JSONObject sta = new JSONObject().put("ssid", ssid).put("enable", true);
        // An empty password is sent as JSON null instead of an empty string.
        sta.put("pass", pass.isEmpty() ? JSONObject.NULL : pass);
        // The request has the form {id:1, src:pbot, method:WiFi.SetConfig,
        // params:{config:{sta:{ssid, enable:true, pass}}}}, encoded as UTF-8.
        byte[] rpc = new JSONObject()
                .put("id", 1).put("src", "pbot").put("method", "WiFi.SetConfig")
                .put("params", new JSONObject().put("config",
                        new JSONObject().put("sta", sta)))
                .toString().getBytes(StandardCharsets.UTF_8);
        BluetoothGattCharacteristic tx = gt.ch(SHELLY, SHELLY_TX);
        BluetoothGattCharacteristic rx = gt.ch(SHELLY, SHELLY_RX);
        BluetoothGattCharacteristic data = gt.ch(SHELLY, SHELLY_DATA);
        // The request length goes to TX as four big-endian bytes before any data, so 300 bytes is
        // sent as 0,0,1,44. The body then follows on DATA in 180-byte slices, so 300 bytes take
        // two writes of 180 and 120.
        byte[] len = new byte[]{(byte) (rpc.length >>> 24), (byte) (rpc.length >>> 16),
                (byte) (rpc.length >>> 8), (byte) rpc.length};
        gt.write(tx, len);
        for (int i = 0; i < rpc.length; i += 180)
            gt.write(data, Arrays.copyOfRange(rpc, i, Math.min(rpc.length, i + 180)));
        // response: length first, then data
        long end = System.currentTimeMillis() + 10000;
        int rlen = 0;
        // Polls RX for the reply length, pausing 300 ms after each zero reading, for up to 10
        // seconds. The deadline is checked only between reads, each read may itself wait 8
        // seconds, and a read error throws, ending the call as error.
        while (rlen == 0 && System.currentTimeMillis() < end) {
            byte[] h = gt.read(rx);
            if (h.length >= 4)
                rlen = (h[0] & 0xff) << 24 | (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff);
            if (rlen == 0) Thread.sleep(300);
        }
        // Only replies of 1 to 8192 bytes are accepted. A zero length at the deadline, or a length
        // that decodes as negative, is reported as no answer.
        if (rlen <= 0 || rlen > 8192) {
            out.put("result", "failed").put("why", "no answer");
            return;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Reads DATA until the announced length is collected. An empty read stops early and the
        // bytes gathered so far are parsed anyway; a parse failure throws and wifi() reports
        // error.
        while (bo.size() < rlen) {
            byte[] c = gt.read(data);
            if (c.length == 0) break;
            bo.write(c);
        }
        JSONObject resp = new JSONObject(bo.toString("UTF-8"));
        // An error object with code 401 maps to locked. Any other code, or an error field that is
        // not an object (code 0, why error), maps to failed.
        if (resp.has("error")) {
            JSONObject er = resp.optJSONObject("error");
            int code = er != null ? er.optInt("code") : 0;
            out.put("result", code == 401 ? "locked" : "failed")
                    .put("why", er != null ? er.optString("message") : "error");
        } else {
            out.put("result", "ok");
            // then ask the device to reboot
            try {
                // The reboot request uses the same length-then-data framing, but its reply is
                // never read, and a failure here leaves the ok result in place.
                byte[] reb = new JSONObject().put("id", 2).put("src", "pbot")
                        .put("method", "Shelly.Reboot").toString().getBytes(StandardCharsets.UTF_8);
                gt.write(tx, new byte[]{(byte) (reb.length >>> 24), (byte) (reb.length >>> 16),
                        (byte) (reb.length >>> 8), (byte) reb.length});
                gt.write(data, reb);
            } catch (Exception ignored) {
            }
        }
    }

    // ---- proximity --------------------------------------------------------

    /**
     * Tells which bonded devices are in range: asks each one for its SDP uuids and
     * reports whether an ACL connection came up before the answer or the timeout.
     * Takes up to 12 mac addresses; returns {state, seen:{mac:bool}}.
     */
    static JSONObject near(Context ctx, JSONArray devices, int millis) {
        JSONObject out = new JSONObject();
        JSONObject seen = new JSONObject();
        // state and an empty seen object are placed first, so early returns keep the {state, seen}
        // shape.
        try {
            String st = state(ctx);
            out.put("state", st);
            out.put("seen", seen);
            if (!"ok".equals(st)) return out;
            BluetoothAdapter ad = adapter(ctx);
            try {
                // Discovery is cancelled before the per-device checks; a failure to cancel is
                // ignored.
                ad.cancelDiscovery();
            } catch (Exception ignored) {
            }
            // Only the first 12 array entries are examined, valid or not. Invalid addresses are
            // skipped and get no key in seen.
            for (int i = 0; i < devices.length() && i < 12; i++) {
                // Upper-casing is needed because checkBluetoothAddress accepts only upper-case hex
                // digits.
                String dev = devices.optString(i, "").toUpperCase();
                if (!BluetoothAdapter.checkBluetoothAddress(dev)) continue;
                // Per-device state shared with the receiver: found is set only by an ACL connect,
                // and lk is the monitor that either broadcast notifies to end the wait early.
                final boolean[] found = {false};
                final Object lk = new Object();
                BroadcastReceiver rc = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i2) {
                        // Broadcasts for other addresses are ignored. An ACL connect marks the
                        // device as found, while an SDP answer only ends the wait and leaves it
                        // unseen.
                        BluetoothDevice d = i2.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (d == null || !dev.equalsIgnoreCase(d.getAddress())) return;
                        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(i2.getAction()))
                            synchronized (lk) {
                                found[0] = true;
                                lk.notifyAll();
                            }
                        else if (BluetoothDevice.ACTION_UUID.equals(i2.getAction()))
                            synchronized (lk) {
                                lk.notifyAll();
                            }
                    }
                };
                IntentFilter f = new IntentFilter();
                f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                f.addAction(BluetoothDevice.ACTION_UUID);
                // RECEIVER_EXPORTED exists from API 33, so older versions use the two-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(rc, f, Context.RECEIVER_EXPORTED);
                else ctx.registerReceiver(rc, f);
                try {
                    BluetoothDevice bd = ad.getRemoteDevice(dev);
                    // The deadline is fixed before the SDP request, so time spent issuing it
                    // counts against millis.
                    long end = System.currentTimeMillis() + millis;
                    bd.fetchUuidsWithSdp();
                    // a single wait: either broadcast or the timeout ends it
                    synchronized (lk) {
                        // If the ACL broadcast has already arrived, the wait is skipped.
                        if (!found[0]) {
                            long left = end - System.currentTimeMillis();
                            if (left > 0) lk.wait(left);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        // Unregistered on every path, so no receiver outlives its device's check.
                        ctx.unregisterReceiver(rc);
                    } catch (Exception ignored) {
                    }
                }
                // Records whether an ACL connect was seen; an exception during the check still
                // records false.
                seen.put(dev, found[0]);
            }
        } catch (Exception e) {
            try {
                // An unexpected failure keeps the entries recorded so far but reports state error.
                out.put("state", "error");
            } catch (Exception ignored) {
            }
        }
        return out;
    }
}
