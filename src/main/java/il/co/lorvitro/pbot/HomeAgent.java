package il.co.lorvitro.pbot;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The home agent: waits on the server for BLE jobs (blscan, blwifi, blnear), keeps each one
 * pending and brings up BlSetupActivity, whose runPendingBl runs it through BleKit and posts
 * BleKit's JSON back as {id, result}. SenseService runs it on its own thread.
 */
class HomeAgent implements Runnable {
    /** The running agent, for BlSetupActivity; set while run() runs. */
    static volatile HomeAgent live;

    final String token;
    /** waiting | the job under way (blscan...) | offline | denied */
    volatile String status = "";
    private final Context ctx;
    private final String host;
    private volatile boolean quit;
    private JSONObject pending;   // taken by runPendingBl
    private boolean busy;         // a job is pending or under way; the loop waits for it

    HomeAgent(Context c, String host, String token) {
        this.ctx = c;
        this.host = host;
        this.token = token;
    }

    void quit() {
        quit = true;
        synchronized (this) { notifyAll(); }
    }

    @Override
    public void run() {
        live = this;
        // The same long poll as SenseService.listen: 60 s back-off on 401/403, 5 s on errors.
        while (!quit) {
            try {
                status = "waiting";
                HttpURLConnection c = (HttpURLConnection) new URL(host + "/api/tablet/ent/wait?by=agent").openConnection();
                c.setRequestProperty("x-token", token); c.setConnectTimeout(10000); c.setReadTimeout(40000);
                int code = c.getResponseCode();
                if (code == 401 || code == 403) { c.disconnect(); status = "denied"; pause(60000); continue; }
                if (code != 200) { c.disconnect(); status = "offline"; pause(5000); continue; }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                }
                c.disconnect();
                JSONObject cmd = new JSONObject(sb.toString()).optJSONObject("cmd");
                if (cmd != null && cmd.optString("do").matches("bl(scan|wifi|near)")) take(cmd);
            } catch (Exception e) {
                status = "offline";
                pause(5000);
            }
        }
        if (live == this) live = null;
    }

    private synchronized void pause(long ms) {
        try { if (!quit) wait(ms); } catch (InterruptedException ignored) { }
    }

    /** Keeps the job pending, brings up BlSetupActivity and waits until the job is answered. */
    private synchronized void take(JSONObject job) throws InterruptedException {
        pending = job; busy = true;
        status = job.optString("do");
        Intent i = new Intent(ctx, BlSetupActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        while (busy && !quit) wait();
    }

    /**
     * BlSetupActivity's call: runs the pending job off the UI thread, posts the answer, then runs
     * done. False when nothing is pending.
     */
    boolean runPendingBl(Runnable done) {
        JSONObject job;
        synchronized (this) { job = pending; pending = null; }
        if (job == null) return false;
        new Thread(() -> {
            try {
                post(new JSONObject().put("id", job.opt("id")).put("result", exec(job)));
            } catch (Exception ignored) { }
            synchronized (HomeAgent.this) { busy = false; notifyAll(); }
            done.run();
        }, "pbot-bl").start();
        return true;
    }

    private JSONObject exec(JSONObject j) {
        String d = j.optString("do");
        if ("blscan".equals(d)) return BleKit.scan(ctx, j.optInt("ms", 5000));
        if ("blwifi".equals(d))
            return BleKit.wifi(ctx, j.optString("mode"), j.optString("addr"), j.optString("ssid"), j.optString("pass"));
        return BleKit.near(ctx, j.optJSONArray("devices"), j.optInt("ms", 5000));
    }

    private void post(JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host + "/api/tablet/ent/result").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("x-token", token); c.setRequestProperty("content-type", "application/json");
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        c.getResponseCode();
        c.disconnect();
    }
}
