/*
 * Stands in for the tablet's adbd (wireless debugging) on loopback: a pairing port (TLS 1.3,
 * SPAKE2 against its own printed 6-digit code, peer info under AES-128-GCM) and a connect port
 * (CNXN/STLS, AUTH before pairing, OPEN exec:, WRTE/OKAY/CLSE) over a plain device state.
 * Also the Robolectric shadows the host needs for it: SSLSockets.exportKeyingMaterial over
 * Conscrypt's own, and NsdManager delivering the services the host announces.
 */
package il.co.lorvitro.pbot.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.conscrypt.Conscrypt;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

public final class Adbd {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;

    /** The pairing code the "device" shows in its pairing window. */
    public final String code = String.format("%06d", new SecureRandom().nextInt(1000000));
    public final int pairPort, connectPort;
    /** Device state: accounts of user 0 (name -> type) and extra users (id -> name). */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final Map<Integer, String> users = new ConcurrentSkipListMap<>();
    private final Set<String> paired = ConcurrentHashMap.newKeySet();   // client cert keys
    private final ServerSocket ps, cs;
    private final SSLContext tls;

    private Adbd() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        X509V1CertificateGenerator cg = new X509V1CertificateGenerator();
        X500Principal n = new X500Principal("CN=adbd");
        cg.setSerialNumber(BigInteger.ONE); cg.setIssuerDN(n); cg.setSubjectDN(n);
        cg.setNotBefore(new Date(0)); cg.setNotAfter(new Date(4102444800000L));
        cg.setPublicKey(kp.getPublic()); cg.setSignatureAlgorithm("SHA256withECDSA");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("adbd", kp.getPrivate(), new char[0], new Certificate[]{cg.generate(kp.getPrivate())});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        tls = SSLContext.getInstance("TLSv1.3");
        tls.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        ps = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        cs = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pairPort = ps.getLocalPort();
        connectPort = cs.getLocalPort();
    }

    /** Opens both ports on 127.0.0.1 and prints the pairing code. */
    public static Adbd start() throws Exception {
        Adbd d = new Adbd();
        d.accept(d.ps, true);
        d.accept(d.cs, false);
        System.out.println("adbd: pairing code " + d.code + " (pairing port " + d.pairPort + ", connect port " + d.connectPort + ")");
        return d;
    }

    public void stop() {
        try { ps.close(); cs.close(); } catch (Exception ignored) { }
    }

    /** Announces both ports over NSD, as the device does once wireless debugging is on. */
    public void announce() {
        System.out.println("adbd: wireless debugging on, announced over NSD; pairing code " + code);
        ShadowNsd.announce("_adb-tls-pairing._tcp", pairPort);
        ShadowNsd.announce("_adb-tls-connect._tcp", connectPort);
    }

    /** Adds an extra user, returning its id (10, 11, ...). */
    public int addUser(String name) {
        int id = users.isEmpty() ? 10 : ((ConcurrentSkipListMap<Integer, String>) users).lastKey() + 1;
        users.put(id, name);
        return id;
    }

    private void accept(ServerSocket ss, boolean pairing) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        try (Socket raw = s) { if (pairing) pair(raw); else serve(raw); }
                        catch (Exception ignored) { }
                    }, "adbd-conn").start();
                } catch (Exception ignored) { }
            }
        }, "adbd-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private SSLSocket server(Socket raw) throws Exception {
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), true);
        s.setUseClientMode(false);
        s.setNeedClientAuth(true);
        s.setEnabledProtocols(new String[]{"TLSv1.3"});
        s.startHandshake();
        return s;
    }

    private static String peerKey(SSLSocket s) throws Exception {
        return Base64.getEncoder().encodeToString(s.getSession().getPeerCertificates()[0].getPublicKey().getEncoded());
    }

    // ---- pairing: the server's side of what AdbLink.pair does ----

    private void pair(Socket raw) throws Exception {
        try (SSLSocket s = server(raw)) {
            byte[] ekm = Conscrypt.exportKeyingMaterial(s, "adb-label\u0000", null, 64);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Spake2 sp = new Spake2(concat(code.getBytes(StandardCharsets.UTF_8), ekm));
            byte[] theirs = packet(in, 0);
            out.write(header(0, 32));
            out.write(sp.msg);
            out.flush();
            byte[] aes = hkdf(sp.finish(theirs));
            try { gcm(Cipher.DECRYPT_MODE, aes, packet(in, 1)); }
            catch (java.security.GeneralSecurityException e) {
                System.out.println("adbd: wrong pairing code");
                return;                                   // closes the stream, as adbd does
            }
            paired.add(peerKey(s));
            byte[] info = new byte[8192];
            info[0] = 1;                                  // ADB_DEVICE_GUID
            byte[] guid = "adb-pbot-tablet".getBytes(StandardCharsets.UTF_8);
            System.arraycopy(guid, 0, info, 1, guid.length);
            byte[] enc = gcm(Cipher.ENCRYPT_MODE, aes, info);
            out.write(header(1, enc.length));
            out.write(enc);
            out.flush();
            System.out.println("adbd: paired");
        }
    }

    private static byte[] header(int type, int len) {
        return ByteBuffer.allocate(6).put((byte) 1).put((byte) type).putInt(len).array();
    }

    private static byte[] packet(DataInputStream in, int type) throws Exception {
        byte[] h = new byte[6];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h);
        if (b.get() != 1 || b.get() != type) throw new Exception("bad-packet");
        byte[] p = new byte[b.getInt()];
        in.readFully(p);
        return p;
    }

    private static byte[] gcm(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));  // counter 0
        return c.doFinal(data);
    }

    private static byte[] hkdf(byte[] ikm) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"));
        mac.update("adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        byte[] out = new byte[16];
        System.arraycopy(mac.doFinal(), 0, out, 0, 16);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** SPAKE2 over edwards25519 in the server's role (BoringSSL's "Bob"), affine coordinates. */
    private static final class Spake2 {
        static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
        static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
        static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
        static final BigInteger[] G = point(le(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)));
        static final BigInteger[] M = point(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"));
        static final BigInteger[] N = point(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"));

        final byte[] msg;
        final BigInteger x, w;
        final byte[] pwHash;

        Spake2(byte[] password) throws Exception {
            byte[] seed = new byte[64];
            new SecureRandom().nextBytes(seed);
            x = num(seed).mod(L).shiftLeft(3);
            pwHash = MessageDigest.getInstance("SHA-512").digest(password);
            BigInteger s = num(pwHash).mod(L);
            for (int i = 0; i < 3; i++) if (s.testBit(i)) s = s.add(L.shiftLeft(i));   // make it a multiple of 8
            w = s;
            msg = bytes(add(mul(G, x), mul(N, w)));
        }

        byte[] finish(byte[] client) throws Exception {
            BigInteger[] wm = mul(M, w);
            byte[] k = bytes(mul(add(point(client), new BigInteger[]{P.subtract(wm[0]).mod(P), wm[1]}), x));
            MessageDigest h = MessageDigest.getInstance("SHA-512");
            for (byte[] v : new byte[][]{"adb pair client\0".getBytes(), "adb pair server\0".getBytes(), client, msg, k, pwHash}) {
                h.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v.length).array());
                h.update(v);
            }
            return h.digest();
        }

        static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
            BigInteger t = D.multiply(a[0]).multiply(b[0]).multiply(a[1]).multiply(b[1]).mod(P);
            return new BigInteger[]{
                a[0].multiply(b[1]).add(a[1].multiply(b[0])).multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P),
                a[1].multiply(b[1]).add(a[0].multiply(b[0])).multiply(BigInteger.ONE.subtract(t).modInverse(P)).mod(P)};
        }

        static BigInteger[] mul(BigInteger[] p, BigInteger s) {
            BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
            for (int i = s.bitLength() - 1; i >= 0; i--) {
                r = add(r, r);
                if (s.testBit(i)) r = add(r, p);
            }
            return r;
        }

        /** Decodes a compressed point: y little-endian, top bit = x parity. */
        static BigInteger[] point(byte[] e) {
            byte[] b = e.clone();
            boolean odd = (b[31] & 0x80) != 0;
            b[31] &= 0x7f;
            BigInteger y = num(b), yy = y.multiply(y).mod(P);
            BigInteger xx = yy.subtract(BigInteger.ONE).multiply(D.multiply(yy).add(BigInteger.ONE).modInverse(P)).mod(P);
            BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
            if (!x.multiply(x).mod(P).equals(xx))
                x = x.multiply(BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)).mod(P);
            if (x.testBit(0) != odd) x = P.subtract(x).mod(P);
            return new BigInteger[]{x, y};
        }

        static byte[] bytes(BigInteger[] p) {
            byte[] b = le(p[1]);
            if (p[0].testBit(0)) b[31] |= (byte) 0x80;
            return b;
        }

        static byte[] le(BigInteger v) {
            byte[] big = v.toByteArray(), out = new byte[32];
            for (int i = 0; i < 32 && i < big.length; i++) out[i] = big[big.length - 1 - i];
            return out;
        }

        static BigInteger num(byte[] b) {
            byte[] big = new byte[b.length + 1];
            for (int i = 0; i < b.length; i++) big[b.length - i] = b[i];
            return new BigInteger(big);
        }

        static byte[] hex(String s) {
            byte[] r = new byte[s.length() / 2];
            for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            return r;
        }
    }

    // ---- connect port: ADB wire protocol ----

    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws Exception {
        int sum = 0;
        if (data != null) for (byte x : data) sum += x & 0xff;
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(a0).putInt(a1)
                .putInt(data == null ? 0 : data.length).putInt(sum).putInt(~cmd).array());
        if (data != null) out.write(data);
        out.flush();
    }

    /** {cmd, arg0, arg1} and the payload in m[0]. */
    private static int[] recv(DataInputStream in, byte[][] m) throws Exception {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        int[] r = {b.getInt(), b.getInt(), b.getInt()};
        m[0] = new byte[b.getInt()];
        in.readFully(m[0]);
        return r;
    }

    private void serve(Socket raw) throws Exception {
        byte[][] d = new byte[1][];
        DataInputStream in = new DataInputStream(raw.getInputStream());
        OutputStream out = raw.getOutputStream();
        if (recv(in, d)[0] != CNXN) return;
        send(out, STLS, 0x01000000, 0, null);
        if (recv(in, d)[0] != STLS) return;
        SSLSocket s = server(raw);
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
        if (!paired.contains(peerKey(s))) {                // unknown key: ask for a signature
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            send(out, AUTH, 1, 0, token);
            s.close();
            return;
        }
        send(out, CNXN, 0x01000001, 256 * 1024, "device::ro.product.name=pbot_tablet;features=shell_v2,cmd\0".getBytes(StandardCharsets.UTF_8));
        for (int id = 1; ; id++) {
            int[] m = recv(in, d);
            if (m[0] != OPEN) continue;
            String svc = new String(d[0], StandardCharsets.UTF_8).replace("\0", "");
            if (!svc.startsWith("exec:")) { send(out, CLSE, 0, m[1], null); continue; }
            send(out, OKAY, id, m[1], null);
            byte[] o = shell(svc.substring(5)).getBytes(StandardCharsets.UTF_8);
            if (o.length > 0) {
                send(out, WRTE, id, m[1], o);
                recv(in, d);                               // the client's OKAY
            }
            send(out, CLSE, id, m[1], null);
        }
    }

    // ---- the device: a plain shell over its state ----

    String shell(String line) {
        StringBuilder o = new StringBuilder();
        for (String c : line.replace("2>&1", "").split(";")) o.append(cmd(c.trim()));
        return o.toString();
    }

    private String cmd(String c) {
        String[] a = c.split("\\s+");
        if (a[0].equals("echo")) return c.substring(4).trim() + "\n";
        if (c.equals("dumpsys account")) {
            StringBuilder o = new StringBuilder("User UserInfo{0:Owner:c13}:\n  Accounts: " + accounts.size() + "\n");
            for (Map.Entry<String, String> e : accounts.entrySet())
                o.append("    Account {name=").append(e.getKey()).append(", type=").append(e.getValue()).append("}\n");
            for (Map.Entry<Integer, String> u : users.entrySet())
                o.append("\nUser UserInfo{").append(u.getKey()).append(':').append(u.getValue()).append(":410}:\n  Accounts: 0\n");
            return o.toString();
        }
        if (c.equals("pm list users")) {
            StringBuilder o = new StringBuilder("Users:\n\tUserInfo{0:Owner:c13} running\n");
            for (Map.Entry<Integer, String> u : users.entrySet())
                o.append("\tUserInfo{").append(u.getKey()).append(':').append(u.getValue()).append(":410}\n");
            return o.toString();
        }
        if (a[0].equals("dpm") && a.length == 3 && a[1].equals("set-device-owner")) {
            if (!accounts.isEmpty())
                return "java.lang.IllegalStateException: Not allowed to set the device owner because there are already some accounts on the device\n";
            if (!users.isEmpty())
                return "java.lang.IllegalStateException: Not allowed to set the device owner because there are already several users on the device\n";
            ComponentName cn = ComponentName.unflattenFromString(a[2]);
            Context ctx = RuntimeEnvironment.getApplication();
            new Handler(Looper.getMainLooper()).post(() -> {
                Shadows.shadowOf(ctx.getSystemService(DevicePolicyManager.class)).setActiveAdmin(cn);
                Shadows.shadowOf(ctx.getSystemService(DevicePolicyManager.class)).setDeviceOwner(cn);
                ctx.sendBroadcast(new Intent(DevicePolicyManager.ACTION_DEVICE_OWNER_CHANGED).setComponent(cn));
            });
            return "Success: Device owner set to package " + cn + "\nActive admin set to component " + cn.toShortString() + "\n";
        }
        if (a[0].equals("settings") && a.length == 5 && a[1].equals("put") && a[2].equals("global")) {
            Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), a[3], a[4]);
            return "";
        }
        return "/system/bin/sh: " + a[0] + ": inaccessible or not found\n";
    }

    // ---- Robolectric shadows ----

    /** android.net.ssl.SSLSockets over Conscrypt's own exportKeyingMaterial. */
    @Implements(android.net.ssl.SSLSockets.class)
    public static class ShadowSSLSockets {
        @Implementation
        protected static byte[] exportKeyingMaterial(SSLSocket s, String label, byte[] context, int length) throws SSLException {
            return Conscrypt.exportKeyingMaterial(s, label, context, length);
        }
    }

    /** NsdManager that finds and resolves the services the host announced. */
    @Implements(NsdManager.class)
    public static class ShadowNsd extends ShadowNsdManager {
        private static final Map<String, NsdServiceInfo> ads = new ConcurrentHashMap<>();
        private static final Map<NsdManager.DiscoveryListener, String> found = new ConcurrentHashMap<>();

        static void announce(String type, int port) {
            NsdServiceInfo i = new NsdServiceInfo();
            i.setServiceName("adb-pbot-tablet");
            i.setServiceType(type);
            i.setHost(InetAddress.getLoopbackAddress());
            i.setPort(port);
            ads.put(type, i);
            for (Map.Entry<NsdManager.DiscoveryListener, String> e : found.entrySet())
                if (e.getValue().equals(type)) e.getKey().onServiceFound(i);
        }

        @Implementation
        protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener l) {
            super.discoverServices(type, protocol, l);
            found.put(l, type);
            if (ads.containsKey(type)) l.onServiceFound(ads.get(type));
        }

        @Implementation
        protected void stopServiceDiscovery(NsdManager.DiscoveryListener l) {
            found.remove(l);
            super.stopServiceDiscovery(l);
        }

        @Implementation
        protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener l) {
            NsdServiceInfo i = ads.get(info.getServiceType());
            if (i != null) l.onServiceResolved(i); else l.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
        }

        @Resetter
        public static void reset() {
            ads.clear();
            found.clear();
            ShadowNsdManager.reset();
        }
    }
}
