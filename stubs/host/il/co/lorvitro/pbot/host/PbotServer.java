// Stands in for the Pbot server (the server that commands the tablets): its tablet API on loopback,
// state in memory, every answer computed from what it was sent. A small control side under /stub/.
package il.co.lorvitro.pbot.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public class PbotServer {
  /** What the tablet reported, in order: setup progress, agent answers, beacon rssi, wake fires. */
  public final List<String> progress = Collections.synchronizedList(new ArrayList<>());
  public final List<String> results = Collections.synchronizedList(new ArrayList<>());
  public final List<String> hears = Collections.synchronizedList(new ArrayList<>());
  public final List<String> fires = Collections.synchronizedList(new ArrayList<>());
  /** The console's settings: release PIN, beacon, wake listening and the extra names (a JSON array). */
  public volatile String pin = "1234";
  public volatile boolean beaconOn;
  public volatile String beaconId = "";
  public volatile boolean listen = true;
  public volatile String words = "[]";
  public volatile File apk = System.getProperty("pbot.nextApk") == null ? null : new File(System.getProperty("pbot.nextApk"));

  static final long HOUR = 3600_000L, WAIT = 25_000L;
  private static final SecureRandom RND = new SecureRandom();

  private HttpServer http;
  /** join code -> {minted at, device limit, used} */
  private final Map<String, long[]> codes = new ConcurrentHashMap<>();
  /** token -> device */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, BlockingQueue<String>> queues = new ConcurrentHashMap<>();
  private final Map<String, byte[]> says = new ConcurrentHashMap<>();
  private final java.util.Deque<String> said = new java.util.ArrayDeque<>();
  private int fails; private long failAt;

  public static PbotServer start(int port) {
    PbotServer s = new PbotServer();
    try { s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); }
    catch (IOException e) { throw new UncheckedIOException(e); }
    s.http.createContext("/", s::handle);
    s.http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "pbot-server"); t.setDaemon(true); return t; }));
    s.http.start();
    return s;
  }

  public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  public String mint() { return mint(0, 3); }

  /** A join code minted ageSec seconds ago, for a console of at most max devices. */
  String mint(long ageSec, int max) {
    String c = String.format("%08d", RND.nextInt(100_000_000));
    codes.put(c, new long[]{System.currentTimeMillis() - ageSec * 1000, max, 0});
    return c;
  }

  /** Mints a code and claims it for a test device; the token. */
  public String claim() {
    String r = claim(mint(), "test-" + Long.toHexString(RND.nextLong()));
    return r.substring(10, r.length() - 2);   // {"token":"..."}
  }

  public void queue(String by, String cmdJson) { q(by).add(cmdJson); }

  private BlockingQueue<String> q(String by) { return queues.computeIfAbsent(by, k -> new LinkedBlockingQueue<>()); }

  private synchronized String claim(String join, String device) {
    long[] c = join == null ? null : codes.get(join);
    if (c == null) return "{\"error\":\"bad_code\"}";
    if (c[2] != 0 || System.currentTimeMillis() - c[0] > HOUR) return "{\"error\":\"expired\"}";
    if (tokens.size() - (tokens.containsValue(device) ? 1 : 0) >= c[1]) return "{\"error\":\"max_devices\"}";
    tokens.values().remove(device);   // a device claiming again gets a new token
    c[2] = 1;
    byte[] b = new byte[24]; RND.nextBytes(b);
    String t = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    tokens.put(t, device);
    return new JSONObject(Map.of("token", t)).toString();
  }

  private synchronized int check(String p) {
    long now = System.currentTimeMillis();
    if (fails >= 3 && now - failAt < 600_000) return 429;
    if (p.equals(pin)) { fails = 0; return 200; }
    fails = now - failAt < 600_000 ? fails + 1 : 1; failAt = now;
    return 403;
  }

  private void handle(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath(), m = x.getRequestMethod();
      Map<String, String> qs = query(x.getRequestURI().getRawQuery());
      byte[] in = x.getRequestBody().readAllBytes();
      String body = new String(in, StandardCharsets.UTF_8), tok = x.getRequestHeaders().getFirst("x-token");
      boolean known = tok != null && tokens.containsKey(tok);
      if (!path.startsWith("/stub/") && !path.equals("/api/tablet/ent/wait") && !path.equals("/api/tablet/claim"))
        log(m + " " + path + (body.isEmpty() || in.length > 2000 ? "" : " " + body));
      if (path.startsWith("/stub/")) { control(x, path.substring(6), qs, body); return; }
      if (path.equals("/api/tablet/claim") && m.equals("POST")) {
        JSONObject j = new JSONObject(body);
        String r = claim(j.optString("join", null), j.optString("device"));
        log(m + " " + path + " " + body + " -> " + r);
        send(x, 200, r);
        return;
      }
      if (path.startsWith("/app/") || path.equals("/app")) {
        send(x, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>Pbot</title><h1>Pbot</h1>".getBytes(StandardCharsets.UTF_8));
        return;
      }
      if (path.startsWith("/say/") && says.containsKey(path)) { send(x, 200, "audio/wav", says.get(path)); return; }
      // the name heads that "words" points at: the app's own placeholder heads stand in for trained ones
      if (path.matches("/wake/[A-Za-z0-9]+\\.onnx")) { send(x, 200, "application/octet-stream", Files.readAllBytes(new File("src/main/assets" + path).toPath())); return; }
      if (path.equals("/android/pbot.apk")) {
        if (tok != null && !known) { send(x, 401, "{}"); return; }
        File f = apk;
        if (f == null || !f.isFile()) send(x, 404, "{}");
        else send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
        return;
      }
      if (!path.startsWith("/api/")) { send(x, 404, "{}"); return; }
      if (!known) { send(x, 401, "{\"error\":\"token\"}"); return; }
      if (path.equals("/api/tablet/setup-progress") && m.equals("POST")) { progress.add(body); send(x, 200, "{}"); }
      else if (path.equals("/api/handoff") && m.equals("POST")) send(x, 200, "{\"code\":\"" + Long.toHexString(RND.nextLong()) + "\"}");
      else if (path.equals("/api/tablet/ent/check") && m.equals("POST")) send(x, check(new JSONObject(body).optString("pin")), "{}");
      else if (path.equals("/api/tablet/ent/wait")) {
        String by = qs.getOrDefault("by", "app");
        String cmd = q(by).poll(WAIT, TimeUnit.MILLISECONDS);
        if (cmd != null) System.out.println("pbot-server: to the " + by + ": " + cmd);
        send(x, 200, cmd == null ? "{}" : "{\"cmd\":" + cmd + "}");
      }
      else if (path.equals("/api/tablet/ent/result") && m.equals("POST")) { results.add(body); send(x, 200, "{}"); }
      else if (path.equals("/api/console/beacon"))
        send(x, 200, new JSONObject().put("on", beaconOn).put("id", beaconId).toString());
      else if (path.equals("/api/console/hear") && m.equals("POST")) { hears.add(body); send(x, 200, "{}"); }
      else if (path.equals("/api/voice/wake") && m.equals("GET"))
        send(x, 200, new JSONObject().put("listen", listen).put("words", new JSONArray(words.isEmpty() ? "[]" : words)).toString());
      else if (path.equals("/api/voice/wake") && m.equals("POST")) send(x, 200, fire(in));
      else send(x, 404, "{}");
    } catch (Exception e) {
      send(x, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
    }
  }

  /** A fire's WAV: ok for 16 kHz mono 16-bit PCM that is not silent; say names a tone it serves. */
  private String fire(byte[] w) throws Exception {
    ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
    boolean fmt = false; int peak = 0, n = 0;
    if (w.length >= 12 && new String(w, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
        && new String(w, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
      for (int at = 12; at + 8 <= w.length; ) {
        String id = new String(w, at, 4, StandardCharsets.US_ASCII);
        int len = b.getInt(at + 4), d = at + 8;
        if (len < 0 || d + len > w.length) break;
        if (id.equals("fmt ") && len >= 16)
          fmt = b.getShort(d) == 1 && b.getShort(d + 2) == 1 && b.getInt(d + 4) == 16000 && b.getShort(d + 14) == 16;
        if (id.equals("data")) for (int i = d; i + 1 < d + len; i += 2, n++) peak = Math.max(peak, Math.abs(b.getShort(i)));
        at = d + len + (len & 1);
      }
    }
    boolean ok = fmt && n > 0 && peak > 300;
    JSONObject r = new JSONObject().put("ok", ok).put("say", "");
    if (ok) { String s = "/say/" + fires.size() + ".wav"; says.put(s, tone(n)); r.put("say", s); }
    fires.add(new JSONObject().put("bytes", w.length).put("samples", n).put("peak", peak).put("ok", ok).toString());
    return r.toString();
  }

  /** A short 880 Hz tone, 16 kHz mono: a tenth as long as the fire it answers (0.1..0.5 s). */
  static byte[] tone(int firedSamples) {
    int n = Math.max(1600, Math.min(8000, firedSamples / 10)), data = n * 2;
    ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
     .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
     .put("data".getBytes()).putInt(data);
    for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 880 * i / 16000)));
    return b.array();
  }

  /** /stub/: mint, pin, cmd, job, beacon, wake, report. */
  private void control(HttpExchange x, String what, Map<String, String> qs, String body) throws Exception {
    String r;
    if (what.equals("mint"))
      r = mint(Long.parseLong(qs.getOrDefault("age", "0")), Integer.parseInt(qs.getOrDefault("max", "3")));
    else if (what.equals("pin")) r = pin = qs.getOrDefault("v", pin);
    else if (what.equals("cmd") || what.equals("job")) {
      // the command is the body's JSON, or the query's fields ({"do":"screenoff"} from ?do=screenoff)
      r = body.startsWith("{") ? body : new JSONObject(qs).toString();
      queue(what.equals("cmd") ? "app" : "agent", r);
    } else if (what.equals("beacon")) {
      beaconOn = !"0".equals(qs.getOrDefault("on", "1"));
      beaconId = qs.getOrDefault("id", beaconId);
      r = "on=" + beaconOn + " id=" + beaconId;
    } else if (what.equals("wake")) {
      listen = !"0".equals(qs.getOrDefault("listen", listen ? "1" : "0"));
      words = body.startsWith("[") ? body : qs.getOrDefault("words", words);
      r = "listen=" + listen + " words=" + words;
    } else if (what.equals("report")) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("devices", tokens.size()); m.put("progress", progress); m.put("results", results);
      m.put("hears", hears); m.put("fires", fires);
      synchronized (this) { m.put("pinFails", fails); }
      r = new JSONObject(m).toString(2);
    } else { send(x, 404, "text/plain", "mint[?age=S&max=N] pin?v= cmd?do= job?do= beacon?on=&id= wake?listen=&words= report\n".getBytes()); return; }
    send(x, 200, "text/plain; charset=utf-8", (r + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /** One line per request, but none the last few lines already said (a retried claim, a repeated report). */
  private synchronized void log(String s) {
    if (said.contains(s)) return;
    if (said.size() >= 12) said.removeFirst();
    said.add(s);
    System.out.println("pbot-server: " + s);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int e = kv.indexOf('=');
      if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static void send(HttpExchange x, int code, String json) throws IOException {
    send(x, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("content-type", type);
    x.sendResponseHeaders(code, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }
}
