package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import il.co.lorvitro.pbot.host.PbotServer;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    Application app;
    PbotServer server;
    ServiceController<WakeWord> svc;
    /** the microphone plays this once set, then silence; until then silence */
    volatile short[] speech;
    volatile int read, at;   // samples the service has read; of them, from speech

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        server = PbotServer.start(0);
        LauncherActivity.prefs(app).edit().putString("khost", server.origin())
                .putString("t", server.claim()).putBoolean(WakeWord.PREF, true).apply();
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                short[] s = speech;
                for (int i = 0; i < n; i++) b[off + i] = s != null && at < s.length ? s[at++] : 0;
                read += n;
                return n;
            }
        });
    }

    @After public void tearDown() {
        if (svc != null) svc.destroy();
        server.stop();
    }

    /** starts the service as WakeWord.sync has the system start it */
    private void start() {
        shadowOf(app).clearStartedServices();   // the kiosk's own start, SenseService and all
        WakeWord.sync(app);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(WakeWord.class.getName(), i.getComponent().getClassName());
        svc = Robolectric.buildService(WakeWord.class, i).create();
    }

    /** runs the main looper in 100 ms steps until ok holds, for at most 30 s */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !ok.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** hey-pbot.wav: espeak-ng's Hebrew voice saying "היי פיבוט, תדליק את האור בסלון", 16 kHz mono */
    private static short[] words() throws Exception {
        try (InputStream in = WakeWordTest.class.getResourceAsStream("/wake/hey-pbot.wav")) {
            byte[] b = in.readAllBytes();
            short[] s = new short[(b.length - 44) / 2];
            ByteBuffer.wrap(b, 44, b.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            return s;
        }
    }

    @Test public void silenceNeverFiresWithTheServersNames_speechFiresAndWakesThePage() throws Exception {
        // one extra name, its heads served by the stand-in
        server.words = "[{\"id\":\"n1\",\"v\":\"2\",\"a\":\"/wake/A4.onnx\",\"b\":\"/wake/B4.onnx\"}]";
        KioskActivity k = Robolectric.buildActivity(KioskActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) k.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        start();

        // 6 s of silence, scored by the built-in heads and the name's: nothing fires
        await(() -> read > 6 * 16000);
        assertTrue(new File(app.getFilesDir(), "wake/n1-2-a.onnx").exists());
        assertTrue(new File(app.getFilesDir(), "wake/n1-2-b.onnx").exists());
        assertEquals(0, server.fires.size());

        speech = words();
        await(() -> server.fires.size() == 1);
        JSONObject fire = new JSONObject(server.fires.get(0));
        assertEquals(41600, fire.getInt("samples"));   // the 2.6 s clip
        assertTrue(fire.getBoolean("ok"));
        // on the server's yes: heard(true), then wakeGo
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("pbotWake(true)"));
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("pbotWakeGo"));
    }

    @Test public void serversListenFalseKeepsTheMicClosed() throws Exception {
        server.listen = false;
        speech = words();
        WakeWord.quiet(false);   // as after a mute: may listen again 1.5 s on
        start();
        Thread.sleep(3500);
        assertEquals(0, read);
        assertEquals(0, server.fires.size());
    }
}
