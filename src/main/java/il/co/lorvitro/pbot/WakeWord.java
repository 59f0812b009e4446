/*
 * Listens on the microphone in a foreground service and decides, chunk by chunk, whether the wake
 * name was spoken. A listener thread reads 80 ms chunks and passes each to push, which runs a mel
 * model, an embedding model and pairs of classifier heads. Push keeps a rolling window at each
 * stage in fields that only that thread updates. A fire keeps 2.6 s of audio and posts it as WAV
 * to the server. On a yes, or on a very sure fire when the server cannot be reached, woke plays
 * the answer or a beep. A GET to the same endpoint every five minutes can switch listening off and
 * supplies extra name models, which are swapped in between chunks.
 */
package il.co.lorvitro.pbot;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wake word listener. Runs ONNX models on the device: mel spectrogram, speech embeddings,
 * and two classifier heads (A and B), taking the max over the last five frames and
 * requiring both heads to agree. Extra names from the server get their own pair of heads.
 *
 * A fire is sent to the server as a WAV clip for confirmation; if confirmed, the device
 * wakes and plays the server's answer, or a beep if there is none.
 */
public class WakeWord extends Service {

    /**
     * Preference key for the on/off switch; on() defaults to false, so nothing listens until set()
     * turns it on.
     */
    static final String PREF = "ww";
    static boolean on(Context c) { return LauncherActivity.prefs(c).getBoolean(PREF, false); }

    /**
     * Stores the switch and calls sync at once, so switching off also stops a running service.
     */
    static void set(Context c, boolean on) {
        LauncherActivity.prefs(c).edit().putBoolean(PREF, on).apply();
        sync(c);
    }

    static void sync(Context c) {
        Intent i = new Intent(c, WakeWord.class);
        // runs only when switched on, in kiosk mode, and with microphone permission
        if (on(c) && Kiosk.on(c)
                && c.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
            try {
                // From API 26, startForegroundService obliges onCreate to call startForeground; a
                // failure to start is swallowed and the service stays down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
            } catch (Exception ignored) {}
        } else c.stopService(i);
    }

    private static final Pattern NAME = Pattern.compile(
            "פי.?בו|פיבא|פיווט|בוט|בות|בוד|pi.?bot|pivot|pee.?bot|bot\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Static, so other components can mute the detector without a reference to the service; the
     * listener thread checks both fields on every loop.
     */
    private static volatile boolean quiet = false;
    private static volatile long quietUntil = 0;
    /** While set, the detector is off; it resumes 1.5 s after being cleared. */
    static void quiet(boolean on) { quiet = on; if (!on) quietUntil = System.currentTimeMillis() + 1500; }

    // ------------------------------------------------------------------------------------

    private volatile boolean run = false;
    private Thread loop;
    /**
     * Partial wake lock held from onCreate to onDestroy, so audio keeps being processed with the
     * screen off.
     */
    private PowerManager.WakeLock lock;

    private OrtEnvironment env;
    /**
     * mel turns samples into mel rows, emb turns 76 rows into one 96-value embedding, and
     * headA/headB score 16 embeddings; loadModels creates all four on the listener thread.
     */
    private OrtSession mel, emb, headA, headB;
    private static final int CTX = 480;     // samples of lead-in the mel model gets before each chunk
    /**
     * Counted in samples at 16 per millisecond: 35200 (2.2 s) before the fire and 6400 (0.4 s)
     * after it, so the clip is 41600 samples or 2.6 s.
     */
    private static final int CLIP_BEFORE = 2200 * 16, CLIP_AFTER = 400 * 16;
    /**
     * MELS rows per embedding, REST chunks of cooldown (25 × 80 ms = 2 s), WIN embeddings per head
     * input, AGREE scores kept for the max.
     */
    private static final int MELS = 76, REST = 25, WIN = 16, AGREE = 5;
    private static final float THR = 0.5f;         // detector threshold; the server confirms each fire
    private static final float THR_ALONE = 0.999f; // believed without the server's answer
    private static final int SR = 16000;
    private static final int CHUNK = 1280;  // 80 ms

    // rolling state
    private final float[] raw = new float[CTX + CHUNK];   // audio buffer mel wants
    /**
     * Valid samples in raw: 0 or 1280 before the buffer first fills, 1760 from then on.
     */
    private int rawN = 0;
    /**
     * Sliding windows, oldest first; melN and embN count the filled slots up to MELS and WIN.
     */
    private final float[][] mels = new float[MELS][];
    private int melN = 0;
    private final float[][] embs = new float[WIN][];
    private int embN = 0;
    /**
     * The last AGREE scores of heads A and B; rest counts the pushes still to skip after a fire.
     */
    private final float[] histA = new float[AGREE], histB = new float[AGREE];
    private int histN = 0, rest = 0;

    /**
     * Rolling state for one extra name, kept the same way as histA/histB.
     */
    private static final class Pair {
        OrtSession a, b;
        final float[] ha = new float[AGREE], hb = new float[AGREE];
        int n = 0;
    }

    /** Extra names from the server's list, one pair of heads each, fed the same embeddings. */
    private final List<Pair> names = new ArrayList<>();
    private volatile String wantWord = "";   // the word list the server sent, as JSON
    private String haveWord = "";            // ...and what we are already listening for
    /**
     * Best combined score from the latest push that got past the cooldown, over the built-in heads
     * and every extra name; listen reads it right after a fire.
     */
    float last = 0;

    // the server's switch for listening, asked every five minutes; starts open
    private boolean mayListen = true;
    /**
     * Time of the last server check; 0 forces a check on the next allowed() call, so the first
     * loop asks at once.
     */
    private long askedAt = 0;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Enters the foreground first, as a service started with startForegroundService must; only
     * then does it take the wake lock and start the listener thread.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("pbot_wake", "היי Pbot",
                    NotificationManager.IMPORTANCE_MIN));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "pbot_wake") : new Notification.Builder(this);
        Notification n = b.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Pbot").setContentText("מקשיב ל\"היי Pbot\"")
                .setOngoing(true).build();
        try {
            // On API 30 and up the microphone type is declared; if startForeground throws, the
            // service stops before any lock or thread exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else
                startForeground(2, n);
        } catch (Exception e) { stopSelf(); return; }

        lock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pbot:wake");
        lock.acquire();
        run = true;
        loop = new Thread(this::listen, "pbot-wake");
        loop.start();
    }

    /**
     * START_STICKY has the system recreate a killed service, which runs onCreate again with fresh
     * state.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    /**
     * Clearing run ends the loop at its next check; the interrupt cuts a nap short, and listen
     * then closes the recorder on its way out.
     */
    @Override public void onDestroy() {
        run = false;
        if (loop != null) loop.interrupt();
        if (lock != null && lock.isHeld()) lock.release();
        super.onDestroy();
    }

    // -- server -------------------------------------------------------------------------

    private String host() {
        // A test origin wins over the stored host under "h", which wins over the built-in default.
        String o = Kiosk.testOrigin(this);
        if (o != null) return o;
        String h = LauncherActivity.prefs(this).getString("h", null);
        return h != null ? h : Kiosk.site(this);
    }

    /** @return the server's answer, a GET if wav is null; null without a token or on failure */
    private JSONObject call(String method, byte[] wav) {
        // Without a stored token no request is made, so callers see the same null as for a network
        // failure.
        String token = LauncherActivity.prefs(this).getString("t", null);
        if (token == null) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(host() + "/api/voice/wake").openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(8000);
            c.setRequestMethod(method);
            c.setRequestProperty("x-token", token);
            if (wav != null) {
                c.setDoOutput(true);
                c.setRequestProperty("content-type", "audio/wav");
                try (OutputStream o = c.getOutputStream()) { o.write(wav); }
            }
            int s = c.getResponseCode();
            // A non-200 status becomes an answer with ok and listen false: after the GET this
            // silences listening until the next check, and after the POST the fire is not
            // confirmed.
            if (s != 200) return new JSONObject().put("ok", false).put("listen", false).put("status", s);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
                return new JSONObject(b.toString("UTF-8"));
            }
        } catch (Exception e) {
            // Any exception, bad JSON included, gives null: the GET then leaves mayListen and the
            // word list unchanged, and the POST falls back to THR_ALONE.
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // -- audio in -----------------------------------------------------------------------

    /** 16-bit PCM, 16 kHz, mono, in a 44-byte header */
    private static byte[] wav(short[] pcm) {
        // Two bytes per sample, so the 41600-sample clip gives 83200 data bytes and an 83244-byte
        // file.
        int data = pcm.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8; then a 16-byte fmt chunk (PCM format 1, one
        // channel, 16000 Hz, byte rate 32000, block align 2, 16 bits), then the data length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes())
         .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(SR).putInt(SR * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(data);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }

    // -- the ear ------------------------------------------------------------------------

    private OrtSession model(String name) throws Exception {
        // The whole asset is read into memory because the session is built from bytes; each
        // session runs on a single thread.
        try (InputStream in = getAssets().open("wake/" + name)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
            OrtSession.SessionOptions o = new OrtSession.SessionOptions();
            o.setIntraOpNumThreads(1);
            o.setInterOpNumThreads(1);
            return env.createSession(b.toByteArray(), o);
        }
    }

    private void loadModels() throws Exception {
        env = OrtEnvironment.getEnvironment();
        mel  = model("melspectrogram.onnx");
        emb  = model("embedding_model.onnx");
        headA = model("A4.onnx");
        headB = model("B4.onnx");
    }

    /**
     * Zeroing the counts makes every window refill, so push cannot fire again until 26 chunks have
     * arrived; old array contents are overwritten before being read.
     */
    private void reset() {
        histN = embN = melN = rawN = 0;
        rest = 0;
        for (Pair p : names) p.n = 0;
    }

    private static void closeQuiet(OrtSession s) { if (s != null) try { s.close(); } catch (Exception ig) {} }

    /**
     * Returns the whole body of a server path, sent with the stored token (empty if none); any
     * status but 200 throws.
     */
    private byte[] fetch(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host() + path).openConnection();
        try {
            c.setConnectTimeout(5000); c.setReadTimeout(20000);
            c.setRequestProperty("x-token", LauncherActivity.prefs(this).getString("t", ""));
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (byte[] buf = new byte[65536]; true;) {
                    int n = in.read(buf);
                    if (n <= 0) break;
                    b.write(buf, 0, n);
                }
                return b.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    /** one detector head, cached on disk under the word's id and version */
    private OrtSession wordModel(JSONObject w, String half) throws Exception {
        File dir = new File(getFilesDir(), "wake");
        dir.mkdirs();
        // The name joins id, version (0 if absent) and half, so a new version downloads fresh
        // files while an unchanged one comes from disk.
        File f = new File(dir, w.getString("id") + "-" + w.optString("v", "0") + "-" + half + ".onnx");
        if (!f.exists()) {
            byte[] got = fetch(w.getString(half));
            // Writing a .part file and renaming it means the final name exists only once the model
            // is complete, so a cut-off download is fetched again.
            File tmp = new File(dir, f.getName() + ".part");
            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(got); }
            if (!tmp.renameTo(f)) throw new Exception("rename");
        }
        OrtSession.SessionOptions o = new OrtSession.SessionOptions();
        o.setIntraOpNumThreads(1);
        o.setInterOpNumThreads(1);
        return env.createSession(f.getAbsolutePath(), o);
    }

    /** the server's word list changed: replace the name detectors */
    private void swapWord() {
        // One read of the volatile field, so the list parsed and the value stored in haveWord are
        // the same.
        String want = wantWord;
        for (Pair p : names) { closeQuiet(p.a); closeQuiet(p.b); }
        names.clear();
        haveWord = want;
        if (want.isEmpty()) return;
        try {
            JSONArray a = new JSONArray(want);
            // Only the first four words are loaded, each with its own a and b head.
            for (int i = 0; i < a.length() && i < 4; i++) {
                JSONObject w = a.getJSONObject(i);
                Pair p = new Pair();
                p.a = wordModel(w, "a");
                p.b = wordModel(w, "b");
                names.add(p);
                Log.i("pbot", "wake: the name " + w.optString("id"));
            }
        } catch (Exception e) {
            Log.e("pbot", "wake: the names' models", e);
            // Clearing haveWord keeps it unequal to wantWord, so listen calls swapWord again on
            // its next loop; pairs loaded before the failure stay in the list until then.
            haveWord = "";
            askedAt = 0;   // ask the server again on the next check
        }
    }

    /**
     * Squashes a head's first output into 0..1; an output of 0 gives exactly 0.5, the value of
     * THR.
     */
    private static float sigmoid(float x) { return (float) (1 / (1 + Math.exp(-x))); }

    /** a very nested float array, as onnxruntime hands them out, into a flat one */
    private static float[] flat(Object o) {
        // Recurses through nested Object arrays down to float[] leaves and joins them in order; a
        // [1][2][3] result becomes six floats, row by row.
        if (o instanceof float[]) return (float[]) o;
        Object[] a = (Object[]) o;
        float[][] parts = new float[a.length][];
        int n = 0;
        for (int i = 0; i < a.length; i++) n += (parts[i] = flat(a[i])).length;
        float[] out = new float[n];
        int at = 0;
        for (float[] p : parts) { System.arraycopy(p, 0, out, at, p.length); at += p.length; }
        return out;
    }

    private float head(OrtSession model, FloatBuffer frames) throws Exception {
        // The same buffer feeds head A, head B and every extra pair, so it is rewound before each
        // tensor is made.
        frames.rewind();
        try (OnnxTensor t = OnnxTensor.createTensor(env, frames, new long[]{1, WIN, 96});
             OrtSession.Result r = model.run(Collections.singletonMap("x", t))) {
            return sigmoid(flat(r.get(0).getValue())[0]);
        }
    }

    /** one new 80 ms of audio in; true if the name was just heard */
    private boolean push(short[] chunk) throws Exception {
        // raw audio, with CTX samples of lead-in for the mel model
        int keep = Math.min(rawN, raw.length - CHUNK);
        // Moves the last 480 samples to the front as lead-in. First chunk: keep 0, rawN 1280, so
        // it returns. Second chunk: raw[800..1280) moves to the front and 1280 new samples follow,
        // so rawN is 1760. After that, each chunk keeps the previous chunk's last 480 samples.
        System.arraycopy(raw, rawN - keep, raw, 0, keep);
        for (int i = 0; i < CHUNK; i++) raw[keep + i] = chunk[i];
        rawN = keep + CHUNK;
        if (rawN < raw.length) return false;

        // mel frames of 32 bins each; the last 8 are this chunk
        float[] mout;
        try (OnnxTensor t = OnnxTensor.createTensor(env, FloatBuffer.wrap(raw), new long[]{1, raw.length});
             OrtSession.Result r = mel.run(Collections.singletonMap(mel.getInputNames().iterator().next(), t))) {
            mout = flat(r.get(0).getValue());
        }
        // The output is read as 32-bin rows, and only the newest CHUNK/160 = 8 rows (one per 160
        // samples) are kept.
        int fr = mout.length / 32;
        for (int f = Math.max(0, fr - CHUNK / 160); f < fr; f++) {
            // scale the mel: x / 10 + 2
            float[] row = new float[32];
            for (int m = 0; m < 32; m++) row[m] = mout[f * 32 + m] / 10f + 2f;
            // A full window drops its oldest row by shifting the row references down one slot.
            if (melN == MELS) { System.arraycopy(mels, 1, mels, 0, MELS - 1); melN--; }
            mels[melN++] = row;
        }
        // The window fills on the tenth mel call, since 9 × 8 = 72 rows is short of 76, so
        // embeddings begin on the eleventh chunk.
        if (melN < MELS) return false;

        // embed: needs 76 frames, slides 8 frames at a time, which is this chunk's 8 frames
        FloatBuffer mb = FloatBuffer.allocate(MELS * 32);
        for (float[] row : mels) mb.put(row);
        mb.rewind();
        float[] e;
        try (OnnxTensor t = OnnxTensor.createTensor(env, mb, new long[]{1, MELS, 32, 1});
             OrtSession.Result r = emb.run(Collections.singletonMap(emb.getInputNames().iterator().next(), t))) {
            e = flat(r.get(0).getValue());   // [1,1,1,96]
        }
        // With 16 embeddings needed, the heads first run on the 26th chunk after a start or reset.
        if (embN == WIN) { System.arraycopy(embs, 1, embs, 0, WIN - 1); embN--; }
        embs[embN++] = e;
        if (embN < WIN) return false;

        FloatBuffer fb = FloatBuffer.allocate(WIN * 96);
        // Takes the first 96 values of each embedding, oldest first, as one 16×96 input.
        for (float[] x : embs) fb.put(x, 0, 96);
        boolean pbot;
        {
        float ha = head(headA, fb), hb = head(headB, fb);

        // "max over five frames, head A and head B must agree"
        if (histN == AGREE) {
            System.arraycopy(histA, 1, histA, 0, AGREE - 1);
            System.arraycopy(histB, 1, histB, 0, AGREE - 1);
            histN--;
        }
        histA[histN] = ha;
        histB[histN] = hb;
        histN++;

        // During the cooldown, scores still enter histA/histB, but nothing fires, last stays as it
        // was and the extra names are not scored.
        if (rest > 0) { rest--; return false; }
        float ma = 0, mb2 = 0;
        for (int i = 0; i < histN; i++) { ma = Math.max(ma, histA[i]); mb2 = Math.max(mb2, histB[i]); }
        // Both heads must reach THR somewhere in the last five scores, not necessarily on the same
        // chunk. Maxima of 0.7 and 0.4 give 0.4, so there is no fire; 0.6 and 0.55 give 0.55, a
        // fire.
        pbot = Math.min(ma, mb2) >= THR;
        last = Math.min(ma, mb2);
        }   // pbot
        {
            // each extra name from the server gets its own two heads
            float mx = last;
            // Each pair keeps its own five-score history and is combined the same way; mx ends as
            // the best score over all heads.
            for (Pair p : names) {
                float pa = head(p.a, fb), pb = head(p.b, fb);
                if (p.n == AGREE) {
                    System.arraycopy(p.ha, 1, p.ha, 0, AGREE - 1);
                    System.arraycopy(p.hb, 1, p.hb, 0, AGREE - 1);
                    p.n--;
                }
                p.ha[p.n] = pa; p.hb[p.n] = pb; p.n++;
                float ma = 0, mb2 = 0;
                for (int i = 0; i < p.n; i++) { ma = Math.max(ma, p.ha[i]); mb2 = Math.max(mb2, p.hb[i]); }
                mx = Math.max(mx, Math.min(ma, mb2));
            }
            last = mx;
            // A fire from the built-in pair or from any extra name counts.
            if (!pbot && mx < THR) return false;
        }
        // The five tail pushes in listen count toward this cooldown, and reset clears it after a
        // confirmed fire.
        rest = REST;   // cooldown after a fire
        return true;
    }

    private AudioRecord open() {
        try {
            // The buffer holds at least eight 16-bit chunks (20480 bytes), or the platform minimum
            // if that is larger.
            int min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SR, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK * 2 * 8));
            // An uninitialised recorder is released and reported as null, and listen then waits 3
            // s before trying again.
            if (r.getState() != AudioRecord.STATE_INITIALIZED) { r.release(); return null; }
            r.startRecording();
            return r;
        } catch (Exception e) { return null; }
    }

    private static void close(AudioRecord r) {
        if (r == null) return;
        try { r.stop(); } catch (Exception ignored) {}
        r.release();
    }

    private static void nap(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) {} }

    /** Whether listening is allowed: the feature and kiosk mode must be on (else the service
     *  stops), and the server's switch, asked every five minutes, must be open. */
    private boolean allowed() {
        // With the switch or kiosk mode off, the loop is told to end and the service stops itself.
        if (!on(this) || !Kiosk.on(this)) { run = false; stopSelf(); return false; }
        long now = System.currentTimeMillis();
        // After five minutes, or once askedAt is 0, a blocking GET runs on the listener thread.
        if (now - askedAt > 300_000) {
            askedAt = now;
            JSONObject a = call("GET", null);
            if (a != null) {
                // A missing listen field counts as open; an empty or missing words array clears
                // wantWord, so swapWord drops every extra name.
                mayListen = a.optBoolean("listen", true);
                JSONArray w = a.optJSONArray("words");
                wantWord = w != null && w.length() > 0 ? w.toString() : "";
            }
        }
        return mayListen;
    }

    private void listen() {
        // If any built-in model fails to load, the service stops before the microphone is opened.
        try { loadModels(); }
        catch (Exception e) { Log.e("pbot", "wake: the models", e); stopSelf(); return; }

        // ctx holds the last 2.6 s of samples for the clip, shifted left by one chunk per read.
        short[] ctx = new short[CLIP_BEFORE + CLIP_AFTER];
        short[] chunk = new short[CHUNK];
        AudioRecord r = null;
        int ctxN = 0;
        while (run) {
            // While muted, in a quiet period or not allowed, the recorder is released and the
            // detector reset; the loop polls every 250 ms while quiet is set, else every second.
            if (quiet || System.currentTimeMillis() < quietUntil || !allowed()) {
                if (r != null) { close(r); r = null; reset(); ctxN = 0; }
                nap(quiet ? 250 : 1000);
                continue;
            }
            // Swapping here, between pushes on the same thread, means push never sees a
            // half-replaced list.
            if (!wantWord.equals(haveWord)) swapWord();
            if (r == null) {
                r = open();
                if (r == null) { nap(3000); continue; }   // mic not available
            }
            int n = 0;
            // A read of 0 or an error code ends the chunk early.
            while (n < CHUNK && run) {
                int g = r.read(chunk, n, CHUNK - n);
                if (g <= 0) break;
                n += g;
            }
            // A short chunk drops the recorder and detector state and retries after a second.
            if (n < CHUNK) { close(r); r = null; reset(); nap(1000); continue; }

            // keep the last 2.6 s including this chunk
            System.arraycopy(ctx, CHUNK, ctx, 0, ctx.length - CHUNK);
            System.arraycopy(chunk, 0, ctx, ctx.length - CHUNK, CHUNK);
            ctxN = Math.min(ctx.length, ctxN + CHUNK);

            boolean fired;
            try { fired = push(chunk); }
            catch (Exception e) { Log.e("pbot", "wake: the detector", e); fired = false; }
            if (!fired) continue;

            // Saved before the tail pushes, which can change last.
            float heardBar = last;   // what we were sure of when we stopped listening

            // 400 ms more after the fire
            int tail = CLIP_AFTER / CHUNK;   // 5 chunks = 400 ms
            // Five more chunks end the clip 400 ms after the fire; they are pushed too, so the
            // windows stay current, and their result is ignored.
            for (int i = 0; i < tail && run; i++) {
                int m = 0;
                while (m < CHUNK) { int g = r.read(chunk, m, CHUNK - m); if (g <= 0) break; m += g; }
                System.arraycopy(ctx, CHUNK, ctx, 0, ctx.length - CHUNK);
                System.arraycopy(chunk, 0, ctx, ctx.length - CHUNK, CHUNK);
                try { push(chunk); } catch (Exception e) {}   // the detector keeps warming
            }

            // After a reset no fire comes before 26 chunks, so with the 5 tail chunks at least 31
            // of the clip's 32.5 chunks are fresh audio.
            JSONObject ask = call("POST", wav(ctx));
            // without the server's answer, only a very confident fire counts
            boolean hit = ask != null ? ask.optBoolean("ok", false)
                                      : heardBar >= THR_ALONE;
            SharedPreferences pf = LauncherActivity.prefs(this);
            // ww1 counts every fire and ww2 only the confirmed ones.
            pf.edit().putInt("ww1", pf.getInt("ww1", 0) + 1)
                     .putInt("ww2", pf.getInt("ww2", 0) + (hit ? 1 : 0)).apply();
            // An unconfirmed fire goes back to listening with the recorder still open, and the
            // remaining cooldown in push blocks an immediate repeat.
            if (!hit) continue;

            // The recorder is released before the answer plays, and the six-second quiet period
            // keeps the loop from reopening it meanwhile.
            close(r); r = null; reset();
            woke(ask != null ? ask.optString("say", "") : "");
            // stay quiet for 6 s while the answer plays
            quietUntil = System.currentTimeMillis() + 6000;
        }
        close(r);
        closeQuiet(mel); closeQuiet(emb); closeQuiet(headA); closeQuiet(headB);
        for (Pair p : names) { closeQuiet(p.a); closeQuiet(p.b); }
    }

    /** Brings up the wake screen, then plays the server's answer if it gave a path,
     *  else a short beep, and hands over to the kiosk activity. */
    private void woke(String say) {
        try { startActivity(new Intent(this, WakeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception ignored) {}
        android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
        // A say starting with / is streamed from host(); anything else, empty included, gets the
        // beep.
        if (say != null && say.startsWith("/")) {
            KioskActivity k = KioskActivity.current();
            if (k != null) k.heard(true);
            // go can be posted up to three times, from completion, error and the 4 s fallback;
            // done makes wakeGo run once. Every post goes to the main looper, so done is touched
            // on one thread only.
            boolean[] done = {false};
            Runnable go = () -> {
                if (done[0]) return;
                done[0] = true;
                KioskActivity k2 = KioskActivity.current();
                if (k2 != null) k2.wakeGo();
            };
            try {
                MediaPlayer p = new MediaPlayer();
                p.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                p.setDataSource(host() + say);
                p.setOnPreparedListener(MediaPlayer::start);
                // The player releases itself on completion or error, and normal completion waits
                // 150 ms before handing over.
                p.setOnCompletionListener(pl -> { pl.release(); ui.postDelayed(go, 150); });
                p.setOnErrorListener((pl, a, b) -> { pl.release(); ui.post(go); return true; });
                p.prepareAsync();
                // If playback runs past 4 s, wakeGo still runs at 4 s while the audio continues.
                ui.postDelayed(go, 4000);   // fallback if playback never finishes
                return;
            } catch (Exception ignored) {}
        }
        // Reached with no path or when setting up the player threw: a 180 ms tone at volume 60,
        // with the generator released after 400 ms.
        try {
            ToneGenerator t = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
            t.startTone(ToneGenerator.TONE_PROP_ACK, 180);
            ui.postDelayed(t::release, 400);
        } catch (Exception ignored) {}
        // heard(true) is signalled at once and wakeGo 400 ms later, after the tone has ended.
        KioskActivity k = KioskActivity.current();
        if (k != null) k.heard(true);
        ui.postDelayed(() -> {
            KioskActivity k2 = KioskActivity.current();
            if (k2 != null) k2.wakeGo();
        }, 400);
    }
}
