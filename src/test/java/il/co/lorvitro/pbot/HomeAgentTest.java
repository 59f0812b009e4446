/*
 * Runs a real HomeAgent thread against the test server and lets BlSetupActivity carry out the
 * queued job. job() follows the whole path: claim a token, queue the job for the agent's wait,
 * catch the activity start, build that activity and idle the main looper until it finishes, then
 * return the single {id, result} the server got.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import il.co.lorvitro.pbot.host.PbotServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter ad = app.getSystemService(BluetoothManager.class).getAdapter();
    private PbotServer srv;
    private HomeAgent agent;

    @Before
    public void up() {
        srv = PbotServer.start(0);
        // Grants whatever BleKit.perms lists, so the BLE calls get past their permission check.
        shadowOf(app).grantPermissions(BleKit.perms());
        shadowOf(ad).setEnabled(true);
    }

    @After
    public void down() {
        // quit wakes the agent when it is waiting on a job or pausing between polls; a long poll
        // already under way ends only at its own timeout.
        if (agent != null) agent.quit();
        srv.stop();
    }

    private void startAgent(String token) {
        agent = new HomeAgent(app, srv.origin(), token);
        new Thread(agent, "pbot-home-agent").start();
    }

    /** Queues a job; the agent brings up BlSetupActivity, which runs it and finishes. The posted answer. */
    private JSONObject job(String json) throws Exception {
        // A token from claim passes the agent's 401/403 check, unlike the one in
        // unknownTokenIsDenied.
        startAgent(srv.claim());
        srv.queue("agent", json);
        Intent i = null;
        // Polled for up to 10 s, since the agent starts the activity from its own thread once its
        // long poll returns the job.
        for (long end = System.currentTimeMillis() + 10000; i == null && System.currentTimeMillis() < end; Thread.sleep(20))
            i = shadowOf(app).getNextStartedActivity();
        assertEquals(BlSetupActivity.class.getName(), i.getComponent().getClassName());
        // take sets status to the job's do value before it starts the activity, so the value is
        // already there once the start is seen.
        assertEquals(new JSONObject(json).getString("do"), agent.status);
        Activity a = Robolectric.buildActivity(BlSetupActivity.class, i).create().get();
        for (long end = System.currentTimeMillis() + 20000; !a.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        // runPendingBl cleared pending when it took the job, so a second call finds nothing and
        // returns false.
        assertFalse(agent.runPendingBl(() -> { }));   // nothing left pending
        assertEquals(1, srv.results.size());
        return new JSONObject(srv.results.get(0));
    }

    @Test
    public void wifiJobProvisionsAnImprovDevice() throws Exception {
        BluetoothGattService svc = new BluetoothGattService(BleKit.IMPROV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic st = new BluetoothGattCharacteristic(BleKit.IMPROV_STATE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        svc.addCharacteristic(st);
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleKit.IMPROV_ERR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleKit.IMPROV_RPC, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleKit.IMPROV_RES, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        st.setValue(new byte[]{0x02});   // authorized, waiting for credentials
        BluetoothDevice d = ad.getRemoteDevice("AA:BB:CC:DD:EE:02");
        // The device connects, offers Improv and, once the credentials are written, notifies state 4.
        shadowOf(d).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(svc);
            g.connect();
            // Checks every 100 ms for at most 100 rounds, about 10 s, stopping once the server
            // holds a result; every round after the credentials were written notifies state 4
            // again, so an early notification is repeated.
            new Thread(() -> {
                try {
                    for (int k = 0; k < 100 && srv.results.isEmpty(); k++, Thread.sleep(100))
                        if (shadowOf(g).getLatestWrittenBytes() != null) {
                            st.setValue(new byte[]{0x04});
                            shadowOf(g).getGattCallback().onCharacteristicChanged(g, st);
                        }
                } catch (InterruptedException ignored) { }
            }).start();
        });

        // The answer must echo the id "w1" and carry BleKit's JSON under result.
        JSONObject r = job("{\"id\":\"w1\",\"do\":\"blwifi\",\"addr\":\"AA:BB:CC:DD:EE:02\",\"ssid\":\"home\",\"pass\":\"secret12\"}");

        assertEquals("w1", r.getString("id"));
        assertEquals("ok", r.getJSONObject("result").getString("result"));
    }

    @Test
    public void scanJobReturnsTheDevicesSeen() throws Exception {
        BluetoothDevice d = ad.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(d).setName("Plug");
        // The scanner shadow hands back this queued result, name Plug and rssi -60, during the
        // 2000 ms scan.
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, -60, 0));

        JSONObject r = job("{\"id\":\"s1\",\"do\":\"blscan\",\"ms\":2000}");

        assertEquals("s1", r.getString("id"));
        JSONObject res = r.getJSONObject("result");
        assertEquals("ok", res.getString("state"));
        assertEquals(1, res.getJSONArray("list").length());
        JSONObject seen = res.getJSONArray("list").getJSONObject(0);
        assertEquals("AA:BB:CC:DD:EE:01", seen.getString("a"));
        assertEquals("Plug", seen.getString("n"));
        assertEquals(-60, seen.getInt("r"));
    }

    @Test
    public void unknownTokenIsDenied() throws Exception {
        startAgent("not-a-token");
        // No job is queued here: the server refuses this token with 401 or 403, and the loop sets
        // denied before its 60 s pause.
        for (long end = System.currentTimeMillis() + 10000; !"denied".equals(agent.status) && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertEquals("denied", agent.status);
    }
}
