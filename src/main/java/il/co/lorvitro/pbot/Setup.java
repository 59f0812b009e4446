/*
 * Runs a polled state machine that takes a tablet from a stored join code through claiming,
 * Developer options, wireless debugging, ADB pairing and an account/user scan to device-owner
 * provisioning over an ADB shell. A background worker calls tick every two seconds while setup is
 * active. Each tick re-derives every step's state from preferences, system settings and
 * NSD-discovered ports, and stops at the first step that isn't met. set records a step's state and
 * note, then notifies listeners and reports to the server only when something changed. NSD
 * discovery fills pairPort and connectPort, pairWith is driven by the notification reply, and
 * finish writes the final result to preferences so the loop ends.
 */
package il.co.lorvitro.pbot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Drives the guided tablet setup: step states, the accounts/users that block
 * owner provisioning, wireless-debugging pairing and device-owner provisioning.
 */
final class Setup {
    /**
     * Step keys; each matches an entry of STEPS and is used as the key of state and note.
     */
    static final String BLOCK = "block";
    static final String DEV = "dev";
    static final String DONE = "done";
    static final String LINK = "link";
    static final String OWNER = "owner";
    static final String PAIR = "pair";
    static final String WDBG = "wdbg";
    /**
     * Component name handed to "dpm set-device-owner" in tick.
     */
    static final String PKG_ADMIN = "il.co.lorvitro.pbot/.AdminReceiver";
    /**
     * A single thread, so progress reports go out one at a time in the order set produced them,
     * without blocking the worker.
     */
    private static final java.util.concurrent.ExecutorService REPORTS = java.util.concurrent.Executors.newSingleThreadExecutor();
    static final String CH = "pbot_setup";
    /**
     * One notification id shared by pairNote and cancelNote, so each call replaces or removes the
     * same notification.
     */
    static final int NOTE = 4711;

    // Guided flow order. "link" = claim with the join code; "dev" = enable
    // Developer options; then wireless debugging; pair; scan blockers; owner.
    static final String[] STEPS = {"link", "dev", "wdbg", "pair", "block", "owner", "done"};

    /** Step state: "wait" | "now" | "you" | "fail" | "done" | "skip" */
    final java.util.Map<String, String> state = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** User-facing detail per step (Hebrew), e.g. pairing instructions. */
    final java.util.Map<String, String> note = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /**
     * Keyed by Blocker.key(). Entries are never removed, only flagged gone, so a blocker that
     * reappears keeps its first position.
     */
    final java.util.Map<String, Blocker> blockers = new java.util.LinkedHashMap<>();
    /**
     * Set true after the first complete scan. tick sets it false again when dpm still complains
     * about accounts or users.
     */
    volatile boolean blockersKnown = false;

    /** Wireless-debugging discovery results (0 = not found). */
    volatile int pairPort = 0, connectPort = 0;
    /** Last error detail. */
    volatile String lastError = null;

    /**
     * Application context, so the singleton holds no activity.
     */
    final Context c;
    private static Setup instance;
    /**
     * Copy-on-write, so changed() can iterate while UI code adds or removes listeners and NSD
     * threads fire changes.
     */
    private final java.util.List<Runnable> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The listeners started by startNsd; stopNsd needs each one to stop its discovery.
     */
    private final java.util.List<NsdManager.DiscoveryListener> discs = new java.util.ArrayList<>();
    private NsdManager nsd;
    /**
     * Lock that serialises resolve threads, so only one resolveService runs at a time.
     */
    private final Object resolving = new Object();
    private Thread worker;
    /** Last pairing message shown in the notification (null = default text). */
    volatile String lastPairMsg = null;

    /**
     * Synchronized lazy singleton. The application context of the first caller is kept.
     */
    static synchronized Setup get(Context c) {
        if (instance == null) instance = new Setup(c.getApplicationContext());
        return instance;
    }

    private Setup(Context c) {
        this.c = c;
        // Every step starts as "wait", and the LinkedHashMap keeps STEPS order.
        for (String k : STEPS) state.put(k, "wait");
    }

    static android.content.SharedPreferences prefs(Context c) { return LauncherActivity.prefs(c); }

    /** Remember a join code and its host; only trusted hosts are accepted. */
    static void join(Context c, String join, String host) {
        // A code outside 8–64 letters, digits, underscores or hyphens is dropped silently and
        // nothing is stored.
        if (join == null || !join.matches("[A-Za-z0-9_-]{8,64}")) return;
        if (host == null || host.isEmpty()) host = android.net.Uri.parse(Kiosk.site(c)).getHost();
        Kiosk.testOrigin(c);
        // Any trailing :port is stripped before the host check, e.g. "a.b:8443" is checked as
        // "a.b". The stored host keeps the port.
        if (!Kiosk.ours(host.replaceAll(":\\d+$", ""))) return;
        // Storing a code restarts setup: "setup" becomes true and "sdone" is removed, so active()
        // turns true again.
        prefs(c).edit().putString("jc", join).putString("jh", host)
            .putBoolean("setup", true).remove("sdone").apply();
    }

    /** Setup flow in progress on this device? */
    static boolean active(Context c) {
        android.content.SharedPreferences p = prefs(c);
        // Active means started and not yet finished; finish() is what writes "sdone".
        return p.getBoolean("setup", false) && p.getString("sdone", null) == null;
    }

    void listen(Runnable r) { listeners.add(r); }
    void unlisten(Runnable r) { listeners.remove(r); }
    /**
     * A listener that throws does not stop the other listeners or the caller.
     */
    private void changed() { for (Runnable r : listeners) try { r.run(); } catch (Exception ignored) {} }

    private void set(String step, String st, String det) {
        // The call counts as unchanged only when state and note both match; a null detail matches
        // only an absent note.
        boolean same = st.equals(state.get(step))
            && (det == null ? note.get(step) == null : det.equals(note.get(step)));
        state.put(step, st);
        if (det == null) note.remove(step); else note.put(step, det);
        // Only real changes notify and report, so tick can call set every two seconds without
        // flooding listeners or the server.
        if (!same) { changed(); report(step, st); }
    }

    // ---------- state probes ----------

    /** Claimed = token present and no pending join code. */
    boolean linked() {
        // claim stores "t" and removes "jc" in one edit, so both conditions turn true together.
        return Setup.prefs(c).getString("t", null) != null
            && Setup.prefs(c).getString("jc", null) == null;
    }

    /** Developer options toggle on the tablet. */
    boolean devOn() {
        // Any failure reading the setting counts as off.
        try { return Settings.Global.getInt(c.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1; }
        catch (Exception e) { return false; }
    }

    /** Wireless debugging (ADB-over-Wi-Fi) toggle, or a discovered connect port. */
    boolean wdbgOn() {
        // The key is read by name. A connectPort found by NSD also counts as on, even when the
        // setting reads 0.
        try { if (Settings.Global.getInt(c.getContentResolver(), "adb_wifi_enabled", 0) == 1) return true; }
        catch (Exception ignored) {}
        return connectPort > 0;
    }

    /**
     * Unlike wdbgOn, this reads only the setting and ignores connectPort, so it shows whether
     * debugging is really off after the switch-off command.
     */
    private boolean wifiSetting() {
        try { return Settings.Global.getInt(c.getContentResolver(), "adb_wifi_enabled", 0) == 1; }
        catch (Exception e) { return false; }
    }

    /** Can the ADB pipeline work on this OS at all?
     *  Wireless debugging exists since Android 11 (API 30).*/
    static boolean canOwn() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }

    // ---------- worker ----------

    synchronized void start() {
        // Only one worker runs; calls to start while it is alive are ignored.
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(() -> {
            // Keeps polling while setup is active, or while the device is already owner and a join
            // code is still pending, so a new join on an owned device still gets claimed.
            while (active(c) || (Kiosk.on(c)
                    && prefs(c).getString("jc", null) != null)) {
                // An exception in tick is kept in lastError and the loop keeps polling.
                try { tick(); } catch (Exception ex) { lastError = String.valueOf(ex.getMessage()); }
                // An interrupt is the only way out of the loop besides its condition.
                try { Thread.sleep(2000); } catch (InterruptedException e) { break; }
            }
            // Discovery is torn down whenever the loop exits.
            stopNsd();
        }, "pbot-setup");
        worker.start();
    }

    /**
     * Walks the steps in order and returns at the first one not done, resetting later steps to
     * "wait". A step that slips back, such as Developer options switched off, pulls every later
     * step back with it.
     */
    private void tick() {
        // ---- link (pairing token) ----
        // The code stays in prefs until a claim succeeds and is retried every tick.
        String join = Setup.prefs(c).getString("jc", null);
        if (join != null) {
            set("link", "now", "מחבר את הקונסולה למשפחה…");
            // claim returns null on success, "net" for network trouble, or the server's error
            // code.
            String err = claim(join, Setup.prefs(c).getString("jh", android.net.Uri.parse(Kiosk.site(c)).getHost()));
            if (err != null) {
                // Even in a fail state the join code stays in prefs, so the claim is sent again
                // every tick until a new code replaces it.
                if ("bad_code".equals(err) || "expired".equals(err))
                    set("link", "fail", "הקוד כבר לא תקף (שעה, פעם אחת). בטלפון של בעל המשפחה: קונסולה ביתית ← ➕ הוספת קונסולה ← סורקים שוב את הקוד החדש.");
                else if ("max_devices".equals(err))
                    set("link", "fail", "כבר מחוברות כל הקונסולות שאפשר. מנתקים אחת בטלפון של בעל המשפחה, וסורקים שוב.");
                else
                    set("link", "now", "אין חיבור לאינטרנט – מנסה שוב… (" + err + ")");
                // Later steps need the token, so nothing else runs this tick.
                return;
            }
            set("link", "done", null);
        } else if (Setup.prefs(c).getString("t", null) == null) {
            set("link", "fail", "אין קוד הצטרפות. בטלפון של בעל המשפחה: קונסולה ביתית ← ➕ הוספת קונסולה, וסורקים את הקוד.");
            // With neither a join code nor a token there is nothing to do.
            return;
        } else {
            set("link", "done", null);
        }

        // ---- owner already ----
        if (Kiosk.on(c)) {
            // Already owner: steps not yet done are marked "skip" rather than left waiting.
            for (String k : new String[]{"dev", "wdbg", "pair", "block"})
                if (!"done".equals(state.get(k))) set(k, "skip", null);
            set("owner", "done", null);
            // Turn wireless debugging off now that we're owner.
            if (connectPort > 0 && wdbgOn()) {
                set("done", "now", "מכבה את ניפוי הבאגים האלחוטי…");
                // Best effort; a failure is ignored and connectPort is cleared anyway.
                try { AdbLink.shell(c, connectPort, "settings put global adb_wifi_enabled 0"); } catch (Exception ignored) {}
                connectPort = 0;
            }
            stopNsd();
            set("done", "done", null);
            // finish returns early once "sdone" is set, so later ticks don't report again.
            finish("owner");
            return;
        }

        // ---- old OS: the screen still runs, nothing else can ----
        if (!canOwn()) { finish("normal-old"); return; }

        // ---- normal tablet: operator chose a plain setup ----
        if (Setup.prefs(c).getBoolean("plain", false)) {
            // The operator chose a plain setup, so the ADB steps are never attempted.
            finish("normal");
            return;
        }

        // ---- ADB pipeline steps ----
        if (!devOn()) {
            set("dev", "you", null);
            // Resets every later step, so a setting that was switched back off shows them as
            // waiting.
            for (String k : new String[]{"wdbg", "pair", "block", "owner", "done"}) set(k, "wait", null);
            return;
        }
        set("dev", "done", null);
        // Discovery starts only once Developer options are on; startNsd does nothing if it is
        // already running.
        startNsd();

        if (!wdbgOn()) {
            set("wdbg", "you", null);
            for (String k : new String[]{"pair", "block", "owner", "done"}) set(k, "wait", null);
            return;
        }
        set("wdbg", "done", null);

        // Needs a recorded pairing, a discovered connect port and a working shell.
        // Short-circuiting means shellOk runs only when the first two hold.
        if (!Setup.prefs(c).getBoolean("paired", false) || connectPort == 0 || !shellOk()) {
            // A stored pairing that no longer opens a shell is stale: forget it.
            if (Setup.prefs(c).getBoolean("paired", false) && connectPort > 0)
                Setup.prefs(c).edit().putBoolean("paired", false).apply();
            set("pair", "you", pairPort > 0
                ? "חלון ההתאמה פתוח ✓ – עכשיו מקלידים את 6 הספרות בהודעה של Pbot (מושכים את הפס העליון למטה)." : null);
            // The notification text depends on whether the pairing service has been seen.
            pairNote(pairPort > 0);
            for (String k : new String[]{"block", "owner", "done"}) set(k, "wait", null);
            return;
        }
        set("pair", "done", null);
        // Pairing is confirmed, so the pairing notification is removed.
        cancelNote();

        // A failed or partial scan leaves the earlier blockers as they were and retries next tick.
        if (!scanBlockers()) { set("block", "now", "בודק אילו חשבונות יש במכשיר…"); return; } // lastError logged inside
        int live = 0;
        // Blockers flagged gone were removed by the user; only live ones hold up the owner step.
        for (Blocker b : blockers.values()) if (!b.gone) live++;
        if (live > 0) {
            set("block", "you", null);
            set("owner", "wait", null);
            return;
        }
        set("block", "done", null);

        set("owner", "now", "הופך את Pbot למנהל המכשיר…");
        // Holds the shell output, or an "error: " string, so the check below treats exceptions
        // like any other failed output.
        String out;
        try {
            out = AdbLink.shell(c, connectPort,
                "dpm set-device-owner " + PKG_ADMIN);
        } catch (Exception e) {
            out = "error: " + e.getMessage();
        }
        // Counts as success when the output contains "Success", or when Kiosk.on already reports
        // owner.
        if (!out.contains("Success") && !Kiosk.on(c)) {
            // Output mentioning accounts, users or already is treated as leftover blockers, and
            // blockersKnown is reset.
            if (out.contains("accounts") || out.contains("users") || out.contains("already")) {
                // Android still sees blockers: rescan them.
                set("owner", "fail", "Android עוד לא מסכים: " + firstLine(out));
                blockersKnown = false;
            } else
                set("owner", "fail", "לא הצליח: " + firstLine(out) + " – מנסה שוב…");
            return;
        }

        set("owner", "done", null);

        // ---- done: leave no security holes behind ----
        set("done", "now", "מכבה את ניפוי הבאגים האלחוטי ומפעיל את מצב הקיוסק…");
        // Try a few times to switch wireless debugging off.
        for (int i = 0; i < 4 && wifiSetting(); i++) {
            // Up to four attempts, 800 ms apart, stopping as soon as wifiSetting reads off.
            try { AdbLink.shell(c, connectPort, "settings put global adb_wifi_enabled 0"); }
            catch (Exception e) { lastError = "wdbg off: " + e.getMessage(); }
            try { Thread.sleep(800); } catch (InterruptedException ignored) {}
        }
        // Logs the outcome, with lastError attached when the setting is still on.
        Log.i("PbotSetup", "owner; wireless debugging " + (wifiSetting() ? "STILL ON " + lastError : "off"));
        // Cleared so wdbgOn no longer reports on from a stale port.
        connectPort = 0;
        stopNsd();
        set("done", "done", null);
        finish("owner");
    }

    /**
     * Trims the text, keeps it up to the first newline and strips a leading "java.lang.X: "
     * prefix, e.g. "java.lang.IllegalStateException: Not allowed\n..." becomes "Not allowed".
     */
    private static String firstLine(String s) {
        s = s.trim();
        int n = s.indexOf('\n');
        if (n > 0) s = s.substring(0, n);
        return s.replaceAll("^java\\.lang\\.\\w+:\\s*", "");
    }

    private boolean shellOk() {
        // Passes only when the echoed marker comes back; an exception is kept in lastError.
        try { return AdbLink.shell(c, connectPort, "echo pbot-ok").contains("pbot-ok"); }
        catch (Exception e) { lastError = e.getMessage(); return false; }
    }

    /** One ADB round-trip: account table + user list. */
    boolean scanBlockers() {
        String acc, users;
        try {
            // Both commands run in one shell, with a marker between them. Without the marker the
            // whole output is taken as accounts and users stays empty, which the check below
            // rejects.
            String both = AdbLink.shell(c, connectPort,
                "dumpsys account; echo @@PBOT-USERS@@; pm list users");
            int cut = both.indexOf("@@PBOT-USERS@@");
            acc = cut < 0 ? both : both.substring(0, cut);
            // The users part begins with the marker itself.
            users = cut < 0 ? "" : both.substring(cut);
        } catch (Exception e) {
            lastError = e.getMessage();
            Log.w("PbotSetup", "scan: " + e);
            return false;
        }
        // Never trust half an answer: a truncated account dump (no "Accounts:"
        // header, or no system user 0) would look like "no blockers".
        if (!acc.contains("Accounts:") || !users.contains("UserInfo{0:")) {
            // Returning false leaves blockers and blockersKnown untouched.
            lastError = "scan: partial answer";
            // Logs the length and the first 160 and 120 characters, with newlines turned into '|'
            // to keep one log line.
            Log.w("PbotSetup", "scan partial: acc " + acc.length() + " [" + acc.substring(0, Math.min(160, acc.length())).replace('\n','|') + "] users [" + users.substring(0, Math.min(120, users.length())).replace('\n','|') + "]");
            return false; // keep whatever we already knew; caller keeps polling
        }

        java.util.Map<String, Blocker> now = new java.util.LinkedHashMap<>();
        // Tracks the latest "User UserInfo{N:" header, so each account below it is attributed to
        // that user. Before any header it is user 0.
        int user = 0;
        for (String line : acc.split("\n")) {
            line = line.trim();
            java.util.regex.Matcher um = java.util.regex.Pattern
                .compile("^User UserInfo\\{(\\d+):").matcher(line);
            if (um.find()) user = Integer.parseInt(um.group(1));
            java.util.regex.Matcher am = java.util.regex.Pattern
                .compile("^Account \\{name=(.*), type=([^}]*)\\}").matcher(line);
            if (am.find()) {
                Blocker b = new Blocker("account", am.group(1), am.group(2), user);
                now.put(b.key(), b);
            }
        }
        for (String line : users.split("\n")) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("UserInfo\\{(\\d+):([^:]*):").matcher(line);
            // Every user except system user 0 is a blocker, named by the second field, e.g.
            // "UserInfo{10:Work:..." gives user 10 named Work with an empty type.
            if (m.find() && !"0".equals(m.group(1))) {
                Blocker b = new Blocker("user", m.group(2), "", Integer.parseInt(m.group(1)));
                now.put(b.key(), b);
            }
        }

        boolean anyChange = false;
        // previously known, now gone = removed during onboarding
        for (Blocker b : blockers.values()) {
            // A blocker missing from this scan is flagged gone, not removed.
            if (!now.containsKey(b.key()) && !b.gone) { b.gone = true; anyChange = true; }
        }
        // new + reappeared
        for (Blocker b : now.values()) {
            Blocker old = blockers.get(b.key());
            if (old == null) { blockers.put(b.key(), b); anyChange = true; }
            else if (old.gone) { old.gone = false; anyChange = true; }
        }
        // Set only after a complete answer was parsed.
        blockersKnown = true;
        if (anyChange) changed();
        return true;
    }

    // ---------- claim & reporting ----------

    /** The API origin for a host: the test origin when the host matches it,
     *  otherwise the host over TLS. */
    static String origin(Context c, String host) {
        String testOrigin = Kiosk.testOrigin(c);
        if (testOrigin != null && host != null && (host.equals(Kiosk.testHost(c))
            || host.equals(android.net.Uri.parse(testOrigin).getAuthority())))
            return testOrigin;
        return "https://" + host;
    }

    /** Stable random per-tablet id, created once and kept in prefs. */
    static String device(Context c) {
        // Created on first use: 8 random bytes formatted with %02x give a 16-character lowercase
        // hex id.
        String d = prefs(c).getString("dev", null);
        if (d == null) {
            byte[] b = new byte[8];
            new java.security.SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            d = sb.toString();
            prefs(c).edit().putString("dev", d).apply();
        }
        return d;
    }

    /** null = claimed; otherwise an error code (retried by the caller). */
    private String claim(String join, String host) {
        // A null result from http means an exception and maps to "net". A token longer than 10
        // characters counts as a claim.
        try {
            String base = origin(c, host);
            JSONObject req = new JSONObject().put("join", join).put("device", device(c));
            JSONObject res = http(base + "/api/tablet/claim", req.toString(), null);
            if (res == null) return "net";
            if (res.optString("token", "").length() > 10) {
                // Token and host land together; the join code leaves with them.
                prefs(c).edit().putString("t", res.getString("token"))
                    .putString("h", base).remove("jc")
                    .putBoolean("kreload", true).apply();
                // Tell the service to relink with the new token.
                try {
                    // On Android 8+ the service is started as a foreground service; any failure is
                    // ignored, and the claim still succeeds.
                    Intent relink = new Intent(c, SenseService.class).setAction("relink");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(relink);
                    else c.startService(relink);
                } catch (Exception ignored) {}
                return null;
            }
            // Uses the server's error code, or "net" if there is none. A non-JSON body arrives
            // here as "httpNNN" from http.
            return res.optString("error", "net");
        } catch (Exception e) {
            return "net";
        }
    }

    /**
     * Sends a POST when there is a body and the default GET otherwise. Returns the parsed JSON, an
     * error object for a non-JSON body, or null on any exception.
     */
    static JSONObject http(String url, String body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            c.setRequestProperty("content-type", "application/json");
            if (token != null) c.setRequestProperty("x-token", token);
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            // From 400 up the error stream is read, so a server's JSON error body still parses.
            java.io.InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            if (is != null) {
                byte[] b = new byte[4096]; int n;
                while ((n = is.read(b)) > 0) buf.write(b, 0, n);
                is.close();
            }
            c.disconnect();
            String s = buf.toString("UTF-8");
            // The body must start with "{"; e.g. an HTML 502 page becomes {"error":"http502"}.
            return s.startsWith("{") ? new JSONObject(s) : new JSONObject().put("error", "http" + code);
        } catch (Exception e) {
            return null;
        }
    }

    /** Best-effort progress report to the server. */
    private void report(String step, String st) {
        // Needs both the token and the stored origin, so nothing is sent before a claim succeeds.
        String t = Setup.prefs(c).getString("t", null), h = Setup.prefs(c).getString("h", null);
        if (t == null || h == null) return;
        REPORTS.execute(() -> { try {
            http(h + "/api/tablet/setup-progress", new JSONObject()
                .put("step", step).put("state", st)
                .put("android", Build.VERSION.SDK_INT)
                .put("model", Build.MANUFACTURER + " " + Build.MODEL).toString(), t);
        } catch (Exception ignored) {} });
    }

    private void finish(String result) {
        // Runs only once per setup; join removes "sdone" to allow another run.
        if (Setup.prefs(c).getString("sdone", null) != null) return;
        // Makes active() false, which ends the worker loop unless a join code is pending on an
        // owned device.
        Setup.prefs(c).edit().putString("sdone", result).putBoolean("setup", false).apply();
        cancelNote();
        report("finish", result);
        changed();
    }

    // ---------- wireless-debugging discovery ----------

    private synchronized void startNsd() {
        // A non-null nsd marks discovery as running, which makes this call idempotent.
        if (nsd != null) return;
        nsd = c.getSystemService(NsdManager.class);
        // The pairing service gives pairPort and the connect service gives connectPort.
        for (String type : new String[]{"_adb-tls-pairing._tcp", "_adb-tls-connect._tcp"}) {
            NsdManager.DiscoveryListener dl = new NsdManager.DiscoveryListener() {
                public void onDiscoveryStarted(String s) {}
                public void onServiceFound(NsdServiceInfo info) { resolve(info, type); }
                public void onServiceLost(NsdServiceInfo info) {
                    // Only losing the pairing service clears its port; connectPort is kept.
                    if (type.startsWith("_adb-tls-pairing")) { pairPort = 0; changed(); }
                }
                public void onDiscoveryStopped(String s) {}
                public void onStartDiscoveryFailed(String s, int e) {}
                public void onStopDiscoveryFailed(String s, int e) {}
            };
            // A listener is kept only if discovery started without throwing.
            try { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, dl); discs.add(dl); }
            catch (Exception ignored) {}
        }
    }

    private synchronized void stopNsd() {
        if (nsd == null) return;
        for (NsdManager.DiscoveryListener dl : discs) try { nsd.stopServiceDiscovery(dl); } catch (Exception ignored) {}
        discs.clear();
        // Clearing nsd lets startNsd start again later.
        nsd = null;
    }

    /** Resolve one service at a time, waiting up to 6 s for each. */
    private void resolve(NsdServiceInfo info, String type) {
        // One thread per found service; the resolving lock queues them.
        new Thread(() -> {
            synchronized (resolving) {
                final Object done = new Object();
                final boolean[] fin = {false};
                try {
                    nsd.resolveService(info, new NsdManager.ResolveListener() {
                        public void onResolveFailed(NsdServiceInfo i, int e) { synchronized (done) { fin[0] = true; done.notifyAll(); } }
                        public void onServiceResolved(NsdServiceInfo i) {
                            // Only addresses of this device update the ports.
                            if (mine(i.getHost())) {
                                if (type.startsWith("_adb-tls-pairing")) pairPort = i.getPort();
                                else connectPort = i.getPort();
                                changed();
                            }
                            synchronized (done) { fin[0] = true; done.notifyAll(); }
                        }
                    });
                    // Waits at most 6 s. The fin check covers a callback that fired before the
                    // wait began.
                    synchronized (done) { if (!fin[0]) done.wait(6000); }
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /** Only discoveries that point at THIS tablet count (skip neighbours). */
    private static boolean mine(InetAddress a) {
        if (a == null) return false;
        // Loopback is accepted; any other address must equal one of the addresses of a local
        // interface.
        if (a.isLoopbackAddress()) return true;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress b : Collections.list(ni.getInetAddresses()))
                    if (b.equals(a)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    // ---------- pairing via notification ----------

    void pairNote(boolean windowOpen) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new NotificationChannel(CH, "הגדרת הקונסולה", NotificationManager.IMPORTANCE_HIGH));
            Intent reply = new Intent(c, PairReply.class).setAction("il.co.lorvitro.pbot.PAIR");
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_MUTABLE on
            // API 31+ lets RemoteInput add the typed text to the intent.
            PendingIntent pi = PendingIntent.getBroadcast(c, 1, reply,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            // The typed text is attached to the reply intent under the key "code".
            RemoteInput ri = new RemoteInput.Builder("code").setLabel("קוד ההתאמה – 6 ספרות").build();
            Notification.Action act = new Notification.Action.Builder(
                Icon.createWithResource(c, android.R.drawable.ic_menu_edit), "הקלדת הקוד", pi)
                .addRemoteInput(ri).build();
            // Precedence: the last pairWith message, then the window-open text, then the settings
            // instructions.
            String text = lastPairMsg != null ? lastPairMsg
                : windowOpen ? "מקלידים כאן את 6 הספרות שבחלון ההתאמה"
                : "בהגדרות: לוחצים \"התאמת מכשיר עם קוד התאמה\", ואז מקלידים כאן את הקוד";
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CH)
                : new Notification.Builder(c);
            // It alerts again only when the window is open and there is no pending error message;
            // setOngoing keeps it from being swiped away.
            b.setSmallIcon(android.R.drawable.ic_menu_edit)
             .setContentTitle("Pbot – קוד ההתאמה")
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .addAction(act).setOnlyAlertOnce(!windowOpen || lastPairMsg != null).setOngoing(true);
            // Before API 26 there are no channels, so priority is set on the notification itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);
            nm.notify(NOTE, b.build());
        } catch (Exception ignored) {}
    }

    void cancelNote() {
        try { c.getSystemService(NotificationManager.class).cancel(NOTE); }
        catch (Exception ignored) {}
    }

    // ---------- data types ----------

    static final class Blocker {
        /**
         * kind is "account" or "user"; type is empty for users. gone is flipped in place by
         * scanBlockers.
         */
        final String kind, name, type; final int user; boolean gone;
        Blocker(String kind, String name, String type, int user) {
            this.kind = kind; this.name = name; this.type = type; this.user = user;
        }
        String key() { return kind + ":" + type + ":" + name + ":" + user; }
    }

    /** Pairs with the typed digits. Non-null = error to show. */
    String pairWith(String code) {
        // Strips non-digits, e.g. "123 456" becomes "123456"; null becomes empty and fails the
        // length check.
        String digits = code == null ? "" : code.replaceAll("\\D", "");
        // The assignment both returns the message and stores it, so pairNote shows it on the next
        // refresh.
        if (digits.length() != 6) return lastPairMsg = "צריך 6 ספרות – נסו שוב";
        if (pairPort == 0) return lastPairMsg = "חלון ההתאמה לא פתוח – לוחצים בהגדרות \"התאמת מכשיר עם קוד התאמה\" ומקלידים שוב";
        try {
            // On success "paired" is stored. tick still checks it with shellOk and forgets it if
            // no shell opens.
            AdbLink.pair(c, pairPort, digits);
            Setup.prefs(c).edit().putBoolean("paired", true).apply();
            lastPairMsg = null;
            set("pair", "now", "מחובר ✓ – בודק את המכשיר…");
            return null;
        } catch (Exception e) {
            String m = e.getMessage();
            // AdbLink's "wrong-code" message gets its own text; anything else shows the raw
            // message.
            lastPairMsg = "wrong-code".equals(m) ? "הקוד לא התאים – בודקים את 6 הספרות בחלון ומקלידים שוב" : "לא הצליח (" + m + ") – נסו שוב";
            return lastPairMsg;
        }
    }
}
