/*
 * Runs a foreground service for a wall tablet that reads the light and proximity sensors, serves a
 * small HTTP API on the loopback interface for status and brightness, and keeps a long-poll link
 * to a server whose whitelisted commands it carries out. onCreate starts the sensor listeners, a
 * screen-on receiver, the local server thread, the beacon and update loops and the long-poll
 * thread; every loop runs only while the static `me` still points at this instance. Night mode is
 * state shared by the sensor callback, the /awake path, remote commands and nightTap: it darkens
 * with a black overlay in kiosk mode or locks the device, peeks on proximity or screen-on, and the
 * relock runnable darkens again after 60 seconds. Token and host come from shared preferences or a
 * /link request and gate both the long poll and the HomeAgent.
 */
package il.co.lorvitro.pbot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Service קל-משקל של מסך הטאבלט:
//  • חיישני תאורה ומרחק, ו-API מקומי לבהירות ולמצב-לילה
//  • חיבור ל-Pbot (long-poll) יושב כאן — כך הוא פעיל גם כשהאפליקציה לא פתוחה
public class SenseService extends Service implements SensorEventListener {
  /**
   * The live instance; static helpers read it, and the background loops compare against it so they
   * stop once it is cleared or replaced.
   */
  static volatile SenseService me;

  // "true" = נפתח אתר דרך פקודת "open". נסגר כשמבקשים "home".
  static volatile boolean siteOpen = false;
  static ComponentName admin(Context c) { return new ComponentName(c, AdminReceiver.class); }
  /**
   * Reports false on any exception, so callers simply fall back to their non-admin path.
   */
  static boolean adminOn(Context c) {
    try { DevicePolicyManager d = c.getSystemService(DevicePolicyManager.class); return d != null && d.isAdminActive(admin(c)); }
    catch (Exception e) { return false; }
  }

  static final int PORT = 47123;
  private SensorManager sm;
  /**
   * -1 means no light reading has arrived yet; state() reports it as null.
   */
  private volatile float lux = -1f;
  /**
   * Stays null until the first proximity event, and state() reports null until then.
   */
  private volatile Boolean near = null;
  /**
   * Set only after setBright succeeds; it is never read back from system settings, so -1 means not
   * set by this service.
   */
  private volatile int bright = -1;
  private ServerSocket server;
  /**
   * Written by the HTTP thread and onStartCommand and read by the poll, beacon and update threads,
   * hence volatile.
   */
  private volatile String token = null, host = null;

  // ─── מצב-לילה: המסך מוחשך; קרבה מציצה, ואחרי דקה בלי פעילות מחשיכים שוב
  private volatile boolean night = false;
  private volatile boolean dim = false;          // יש שחור-מלא מעל האתר
  private volatile long awakeAt = 0;             // רגע אור בלילה (מחשיך אחרי 60 שנ')
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself until a full minute has passed since awakeAt: if awakeAt was 10 s ago, left
   * is 50000 and the next check comes in min(50200, 15000) = 15000 ms. It stops without darkening
   * if night mode ended, the overlay is already up, or the screen is off.
   */
  private final Runnable relock = new Runnable() {
    @Override public void run() {
      if (!night || dim || !lit()) return;
      long left = 60000 - (System.currentTimeMillis() - awakeAt);
      if (left <= 0) dark(); else ui.postDelayed(this, Math.min(left + 200, 15000));
    }
  };
  private boolean lit() {
    PowerManager pm = getSystemService(PowerManager.class);
    // A missing PowerManager counts as lit.
    return pm == null || pm.isInteractive();
  }
  private void lockNow() {
    // Without an active device admin this does nothing.
    if (adminOn(this)) try { getSystemService(DevicePolicyManager.class).lockNow(); }
      catch (Exception ignored) {}
  }

  // מצב-לילה: WakeLock חלקי (עד 14 שעות) שומר על ה-CPU ער כשהמסך כבוי.
  private PowerManager.WakeLock cpu;
  /**
   * Synchronized and idempotent: turning on twice keeps one lock. The 14-hour timeout (50,400,000
   * ms) releases the lock by itself if night mode is never turned off.
   */
  private synchronized void holdCpu(boolean on) {
    try {
      if (on && cpu == null) {
        cpu = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pbot:night");
        cpu.acquire(14 * 60 * 60 * 1000L);
      } else if (!on && cpu != null) {
        if (cpu.isHeld()) cpu.release();
        cpu = null;
      }
    } catch (Exception ignored) {}
  }

  private void setNight(boolean on) {
    // Persisted so onCreate restores night mode after the service is recreated.
    night = on;
    LauncherActivity.prefs(this).edit().putBoolean("night", on).apply();
    holdCpu(on);
    // Dropping the pending relock keeps a scheduled darkening from firing after night mode ends.
    ui.removeCallbacks(relock);
    if (!on && dim) { dim = false; KioskActivity k = KioskActivity.current(); if (k != null) k.nightBlack(false); }
  }

  /**
   * Lets other classes ask whether the overlay is up; false when no service is running.
   */
  static boolean nightDim() { SenseService s = me; return s != null && s.night && s.dim; }

  // כיבוי: נכנסים למצב-לילה ומחשיכים
  private void screenOff() {
    setNight(true);
    dark();
  }
  // החשכה: בקיוסק שחור-מלא מעל האתר; אחרת lockNow
  private void dark() {
    KioskActivity k = KioskActivity.current();
    // The overlay is used only when the kiosk activity is showing and kiosk mode is on; otherwise
    // the device is locked and dim stays false, so relock later sees the screen as off.
    if (k != null && k.shown() && Kiosk.on(this)) { dim = true; k.nightBlack(true); }
    else lockNow();
  }
  // הצצה בלילה: מסירים את השחור, מעירים את הדף ומתזמנים החשכה מחדש
  private void peek() {
    // Removes the overlay only if this service put it up, then restarts the 60-second countdown.
    if (dim) { dim = false; KioskActivity k = KioskActivity.current(); if (k != null) { k.nightBlack(false); k.pageWake(); } }
    litAtNight();
  }
  // נגיעה במצב-לילה: wake=true יוצא ממצב-לילה, wake=false רק מציץ
  static void nightTap(boolean wake) {
    SenseService s = me; if (s == null) return;
    // Posted to the main looper because setNight and peek touch the kiosk activity's views.
    s.ui.post(() -> {
      if (wake) { s.setNight(false); KioskActivity k = KioskActivity.current(); if (k != null) k.pageWake(); }
      else s.peek();
    });
  }

  // מעיר את מסך-המכשיר
  private void wakeUp() {
    try {
      PowerManager pm = getSystemService(PowerManager.class);
      // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the lock times out after
      // 3 s and ON_AFTER_RELEASE keeps the screen lit a little longer.
      PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "pbot:wake");
      wl.acquire(3000);
    } catch (Exception ignored) {}
    // ולוודא שהאקטיביטי למעלה
    try { Intent i = new Intent(this, WakeActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); startActivity(i); } catch (Exception ignored) {}
  }
  private void litAtNight() {
    // The first relock check runs 15 s later, and relock keeps rescheduling until 60 s after this
    // moment.
    awakeAt = System.currentTimeMillis();
    ui.removeCallbacks(relock);
    ui.postDelayed(relock, 15000);
  }

  // ─── לינק ← Pbot: פקודות מבוקרות בלבד (אין shell) ───────────
  private volatile long lastCmd = 0;
  private HomeAgent agent;   // ← המוח המקומי
  // מדליק/מכבה את ה-agent לפי ה-toggle
  private synchronized void agentSync() {
    // The agent runs only when the "agent" preference is set and a link exists. Synchronized
    // because the HTTP thread and onStartCommand both call it.
    boolean on = LauncherActivity.prefs(this).getBoolean("agent", false) && token != null && host != null;
    if (on && agent == null) {
      agent = new HomeAgent(this, host, token);
      new Thread(agent, "pbot-home-agent").start();
    } else if (!on && agent != null) { agent.quit(); agent = null; }
    // מצב ה-agent בהתראת ה-FGS
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Uses the same id as the foreground notification, so only its text changes.
    if (nm != null) nm.notify(1, note(agent != null ? "מחבר את הבית ל-Pbot (טלוויזיה ורמקול)" : "שומר על מסך הטאבלט"));
  }

  // הצהרת ה-FGS: סוג location רק כשהרשאת המיקום ניתנה בפועל
  private void fg(Notification n) {
    // API 34+ needs a declared type, so specialUse is the base; location is added only when fine
    // location is granted.
    int types = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
    boolean locOk = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locOk) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    try {
      // If the typed call throws, the catch retries with specialUse alone or the untyped call,
      // dropping location.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && types != 0) startForeground(1, n, types);
      else startForeground(1, n);
    } catch (Exception e) {
      // גיבוי: בלי סוג location
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else startForeground(1, n);
    }
  }
  private Notification note(String msg) {
    // The "pbot_screen" channel is created in onCreate before the first call here.
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, "pbot_screen") : new Notification.Builder(this);
    return b.setSmallIcon(android.R.drawable.ic_menu_view).setContentTitle("Pbot")
        .setContentText(msg).setOngoing(true).build();
  }

  @Override public void onCreate() {
    super.onCreate();
    me = this;
    NotificationManager nm = getSystemService(NotificationManager.class);
    // On O and later the channel must exist before fg posts the notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      nm.createNotificationChannel(new NotificationChannel("pbot_screen", "מסך הטאבלט", NotificationManager.IMPORTANCE_MIN));
    fg(note("שומר על מסך הטאבלט"));

    sm = getSystemService(SensorManager.class);
    Sensor l = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
    Sensor p = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    // A missing sensor is simply skipped, and its value stays unknown in state().
    if (l != null) sm.registerListener(this, l, SensorManager.SENSOR_DELAY_NORMAL);
    if (p != null) sm.registerListener(this, p, SensorManager.SENSOR_DELAY_NORMAL);

    SharedPreferences pf = LauncherActivity.prefs(this);
    token = pf.getString("t", null); host = pf.getString("h", null);
    night = pf.getBoolean("night", false);
    // Runs before the server thread starts, so ours() can compare against the test origin from the
    // first request.
    Kiosk.testOrigin(this);    // מציב את origin-הבדיקה
    // Restores the CPU lock when night mode was saved as on.
    if (night) holdCpu(true);

    // ← הדלקת המסך במצב-לילה מציצה
    scr = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
      if (!night) return;
      if (Intent.ACTION_SCREEN_ON.equals(i.getAction())) peek();
    } };
    try {
      IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
      // From API 33 a receiver must declare its export flag when registered.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(scr, f, Context.RECEIVER_EXPORTED);
      else registerReceiver(scr, f);
    } catch (Exception ignored) {}

    new Thread(this::serve, "pbot-sense").start();
    // דיווח לשרת: ראשון אחרי 20 שנ', ואז כל 30 דק'
    new Thread(() -> { try { Thread.sleep(20000); } catch (InterruptedException e) { }
      while (me == SenseService.this) {   // a recreated service runs its own loops
        // Reads host and token on every pass, so a new link is used from the next cycle.
        Beacon.sync(SenseService.this, host, token);
        try { Thread.sleep(30 * 60 * 1000); } catch (InterruptedException e) { }
      } }, "pbot-beacon-loop").start();
    // עדכון-OTA: בדיקה ראשונה אחרי 60 שנ', ואז כל 3 שעות
    new Thread(() -> { try { Thread.sleep(60000); } catch (InterruptedException e) { }
      while (me == SenseService.this) {
        Updater.check(SenseService.this, host);
        try { Thread.sleep(3 * 3600 * 1000); } catch (InterruptedException e) { }
      } }, "pbot-update-check").start();
    new Thread(this::listen, "pbot-listen").start();   // חוט-לינק השרת יושב כאן (כשהאפליקציה סגורה)
    // Called last, after token and host are loaded from preferences.
    agentSync();                      // ← ה-"מוח" המקומי, לפי ה-toggle ב-SharedPrefs
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY restarts deliver a null intent, hence the null check before reading the action.
    if (intent != null && "relink".equals(intent.getAction())) { // טוענים מחדש את הלינק השמור
      SharedPreferences pf = LauncherActivity.prefs(this);
      token = pf.getString("t", null); host = pf.getString("h", null);
      try { agentSync(); } catch (Exception ignored) {}
    }
    // רענון התראת ה-foreground
    try { fg(note(agent != null ? "מחבר את הבית ל-Pbot (טלוויזיה ורמקול)" : "שומר על מסך הטאבלט")); } catch (Exception ignored) {}
    // Asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override public void onSensorChanged(SensorEvent e) {
    int t = e.sensor.getType();
    if (t == Sensor.TYPE_LIGHT) lux = e.values[0];
    else if (t == Sensor.TYPE_PROXIMITY) {
      // A null reading counts as far, so the first near reading counts as a transition.
      boolean wasNear = Boolean.TRUE.equals(near);
      float mx = e.sensor.getMaximumRange();
      // Near is any value below the sensor's maximum range; with a range of 5, a reading of 0 is
      // near and 5 is far.
      near = e.values[0] < mx;
      // Only a far-to-near change in night mode acts, so holding a hand in place does not trigger
      // again.
      if (night && near && !wasNear) ui.post(() -> {
        // dim = שחור מעל האתר — מציצים
        if (dim) { peek(); return; }
        // מעירים רק אם המסך באמת כבוי
        if (!lit()) wakeUp();
      });
    }
  }

  // יכולת-בהירות: יש הרשאת שינוי-הגדרות, או מצב קיוסק
  private boolean canWrite() { return Settings.System.canWrite(this) || Kiosk.on(this); }
  /**
   * Clamps to 0–100 and maps to 1–255: 50 gives round(127.5) = 128, and 0 gives 1, so brightness
   * never reaches zero. bright stores the percent, not the 0–255 value.
   */
  private void setBright(int pct) {
    pct = Math.max(0, Math.min(100, pct));
    if (!canWrite()) return;
    // Direct settings writes are used when WRITE_SETTINGS is granted or kiosk mode is off; only
    // kiosk without that permission goes through the device policy manager.
    if (Settings.System.canWrite(this) || !Kiosk.on(this)) {
      // ידני 0–255
      ContentResolver cr = getContentResolver();
      Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
      Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, Math.max(1, Math.round(pct * 255f / 100f)));
      bright = pct;
    } else try {
      // בקיוסק: כתיבת ההגדרה דרך DevicePolicyManager
      DevicePolicyManager d = Kiosk.dpm(this);
      d.setSystemSetting(Kiosk.admin(this), Settings.System.SCREEN_BRIGHTNESS_MODE,
          String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
      d.setSystemSetting(Kiosk.admin(this), Settings.System.SCREEN_BRIGHTNESS,
          String.valueOf(Math.max(1, Math.round(pct * 255f / 100f))));
      bright = pct;
    } catch (Exception ignored) {}
  }

  // origin מותר ל-CORS: הדומיינים שלנו, או origin-הבדיקה של הקיוסק
  private static boolean ours(String o) {
    // Requests without an Origin header are rejected.
    if (o == null) return false;
    if (o.equals(Kiosk.testOrigin)) return true;
    return o.startsWith("https://") && Kiosk.ours(Uri.parse(o).getHost());
  }

  private void serve() {
    // Backlog of 8; if binding fails, for example because the port is taken, the thread ends with
    // no retry.
    try { server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1")); }
    catch (Exception e) { return; }
    // onDestroy closes the socket, which makes accept throw; the loop then sees isClosed and
    // exits.
    while (!server.isClosed()) {
      // One request per connection: try-with-resources closes the socket after the reply, matching
      // Connection: close.
      try (Socket c = server.accept()) {
        // A 3-second read timeout keeps a silent client from blocking this single-threaded server.
        c.setSoTimeout(3000);
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine(); if (line == null) continue;
        String origin = null, hdr;
        // Headers are read up to the blank line; any request body is ignored.
        while ((hdr = in.readLine()) != null && !hdr.isEmpty()) {
          int i = hdr.indexOf(':'); if (i > 0 && hdr.substring(0, i).trim().equalsIgnoreCase("origin")) origin = hdr.substring(i + 1).trim();
        }
        // A request line such as "GET /bright?v=40 HTTP/1.1" gives method GET and path
        // "/bright?v=40".
        String[] parts = line.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "/";

        int status; StringBuilder body = new StringBuilder();
        // The origin check runs before any action, and a forbidden reply gets no CORS headers.
        if (!ours(origin)) {
          status = 403; body.append("{\"error\":\"origin\"}");
        } else if (method.equals("OPTIONS")) {
          status = 200;   // preflight
        } else {
          status = 200;
          if (path.startsWith("/link")) {   // ← Pbot שלח לינק: שומרים
            String t = qp(path, "t"), h = qp(path, "h");
            // Saved only when the token is longer than 10 characters and the host passes the same
            // origin check as callers.
            if (t != null && t.length() > 10 && h != null && ours(h)) {
              token = t; host = h;
              String a = qp(path, "agent");
              SharedPreferences.Editor ed = LauncherActivity.prefs(this).edit().putString("t", t).putString("h", h);
              if (a != null) ed.putBoolean("agent", "1".equals(a));   // דגל ה-agent מהלינק
              ed.apply();
              // A changed token ends the old agent so agentSync starts one with the new
              // credentials.
              if (agent != null && !t.equals(agent.token)) { agent.quit(); agent = null; }
              agentSync();
              Beacon.sync(this, host, token);   // דיווח מיידי לשרת
            }
            body.append(state());
          } else if (path.startsWith("/update")) {   // בדיקת-עדכון ידנית
            Updater.check(this, host);
            body.append(state());
          } else if (path.startsWith("/awake")) {  // המסך דלוק בלילה: מתזמנים החשכה מחדש
            if (night) litAtNight();
            body.append(state());
          } else if (path.startsWith("/bright")) {  // ← קביעת בהירות (0–100)
            int v = -1; int i = path.indexOf("v=");
            // For "v=40&x=1" the substring is "40&x=1", the regex strips from the first non-digit
            // and v becomes 40; a value that does not parse leaves v at -1 and nothing changes.
            if (i >= 0) try { v = Integer.parseInt(path.substring(i + 2).replaceAll("[^0-9].*$", "")); } catch (Exception ignored) {}
            if (v >= 0) setBright(v);
            body.append(state());
          } else {
            body.append(state());
          }
        }
        byte[] bodyB = body.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder h = new StringBuilder();
        // Only 200 and 403 are ever produced, so the reason phrase is chosen from those two.
        h.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Forbidden").append("\r\n");
        h.append("Content-Type: application/json\r\nCache-Control: no-store\r\nConnection: close\r\n");
        // The exact calling origin is echoed rather than a wildcard, with Vary: Origin so caches
        // keep replies per origin.
        if (ours(origin)) h.append("Access-Control-Allow-Origin: ").append(origin).append("\r\n")
          .append("Access-Control-Allow-Methods: GET, OPTIONS\r\nAccess-Control-Allow-Headers: *\r\n")
          .append("Access-Control-Allow-Private-Network: true\r\nAccess-Control-Allow-Local-Network: true\r\nVary: Origin\r\n");
        h.append("Content-Length: ").append(bodyB.length).append("\r\n\r\n");
        OutputStream os = c.getOutputStream();
        os.write(h.toString().getBytes(StandardCharsets.UTF_8)); os.write(bodyB); os.flush();
      } catch (Exception ignored) {}
    }
  }

  private static String qp(String path, String name) {
    int q = path.indexOf('?'); if (q < 0) return null;
    for (String kv : path.substring(q + 1).split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0 && kv.substring(0, eq).equals(name)) {
        try { return java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8"); } catch (Exception e) { return null; }
      }
    }
    return null;
  }

  private boolean canOverlay() { return Settings.canDrawOverlays(this) || Kiosk.on(this); }

  // ─── לינק ← Pbot ────────────────────────────────────────────────────────────
  private BroadcastReceiver scr;

  private void listen() {
    // Without a link it checks every 5 s; 401 or 403 backs off for a minute, other failures and
    // exceptions such as timeouts wait 5 s.
    while (me == this) {
      try {
        if (token == null || host == null) { Thread.sleep(5000); continue; }
        HttpURLConnection c = (HttpURLConnection) new URL(host + "/api/tablet/ent/wait?by=app").openConnection();
        // The 40-second read timeout allows the server to hold the request open until a command
        // arrives.
        c.setRequestProperty("x-token", token); c.setConnectTimeout(10000); c.setReadTimeout(40000);
        int code = c.getResponseCode();
        if (code == 401 || code == 403) { c.disconnect(); Thread.sleep(60000); continue; }
        if (code != 200) { c.disconnect(); Thread.sleep(5000); continue; }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
          // Lines are joined without separators, which leaves the JSON intact.
          String ln; while ((ln = br.readLine()) != null) sb.append(ln);
        }
        c.disconnect();
        JSONObject res = new JSONObject(sb.toString());
        JSONObject cmd = res.optJSONObject("cmd");
        // Commands run on this polling thread, so the next poll starts only after run returns.
        if (cmd != null) run(cmd);
      } catch (Exception e) {
        try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
      }
    }
  }

  // whitelist מבוקר — רק פעולות שנקבעו. אין כאן shell.
  private void run(JSONObject cmd) {
    lastCmd = System.currentTimeMillis();
    // A missing "do" yields an empty string, which matches no branch.
    String act = cmd.optString("do");
    try {
      if ("open".equals(act)) {
        String url = cmd.optString("url");
        // Only https URLs are opened; anything else is ignored.
        if (url.startsWith("https://")) {
          siteOpen = true;   // ייסגר בבקשת "home"
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // קודם Chrome; אם אין — בורר רגיל
          try { i.setPackage("com.android.chrome"); startActivity(i); }
          catch (Exception notChrome) { i.setPackage(null); startActivity(i); }
        }
      } else if ("update".equals(act)) {
        Updater.check(this, host);   // "עדכון מהרשת"
      } else if ("screenoff".equals(act)) {
        // נכנסים למצב-לילה ומחשיכים
        ui.post(this::screenOff);
      } else if ("screenon".equals(act)) {
        // Wakes the screen only if it is off, after leaving night mode.
        ui.post(() -> { setNight(false); if (!lit()) wakeUp(); });   // יציאה ממצב-לילה
      } else if ("home".equals(act)) {
        // סוגר את האתר שנפתח ומחזיר את המסך הראשי
        if (siteOpen || Kiosk.on(this)) { siteOpen = false; Kiosk.closeSite(this); }
        // CLEAR_TOP with REORDER_TO_FRONT brings the main screen forward, and the "reload" extra
        // is passed with it.
        Intent h = Kiosk.main(this).putExtra("reload", true); h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(h);
      } else if ("kioskoff".equals(act)) {   // שחרור-חירום של הקיוסק מהשרת
        // Release runs on the main thread and its result is only logged.
        ui.post(() -> android.util.Log.i("PbotKiosk", "server: " + Kiosk.release(this)));
      } else if ("reboot".equals(act)) {   // ריבוט מרוחק
        Kiosk.reboot(this);
      }
    } catch (Exception ignored) {}
  }

  private String state() {
    // Built by hand; string values go through JSONObject.quote so they stay valid JSON, and
    // unknown sensor values are written as null.
    return "{\"apk\":" + LauncherActivity.APK + ",\"listen\":" + (token != null && host != null)
        + ",\"overlay\":" + canOverlay() + ",\"lux\":" + (lux < 0 ? "null" : Math.round(lux))
        + ",\"near\":" + (near == null ? "null" : near) + ",\"write\":" + canWrite()
        + ",\"bright\":" + bright + ",\"admin\":" + adminOn(this)
        + ",\"night\":" + night + ",\"upd\":" + org.json.JSONObject.quote(Updater.status)
        + ",\"inst\":" + Updater.canInstall(this)
        + ",\"kiosk\":" + Kiosk.on(this)
        + ",\"agent\":" + (agent != null ? org.json.JSONObject.quote(agent.status) : "null") + "}";
  }

  @Override public void onDestroy() {
    // Loops notice only at their next check, so a sleeping beacon or update thread may linger for
    // up to 30 minutes or 3 hours.
    if (me == this) me = null;   // ends the loops
    // Closing the socket unblocks accept so the server thread exits.
    try { if (server != null) server.close(); } catch (Exception ignored) {}
    if (agent != null) agent.quit();   // עוצרים את לולאת ה-agent
    if (sm != null) sm.unregisterListener(this);
    try { if (scr != null) unregisterReceiver(scr); } catch (Exception ignored) {}
    holdCpu(false);   // אין דליפת-CPU-lock
    super.onDestroy();
  }
  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  /**
   * Started only, never bound.
   */
  @Override public IBinder onBind(Intent i) { return null; }
}
