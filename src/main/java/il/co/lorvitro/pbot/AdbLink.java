package il.co.lorvitro.pbot;

import android.content.Context;
import android.net.ssl.SSLSockets;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Minimal ADB-over-TLS client for the local adbd.
 * Two jobs: (1) PAIRING with the code shown on the device — SPAKE2 over the TLS
 * exporter, then AES-GCM to hand over our RSA key; (2) open a shell stream to run
 * commands. Only localhost is ever used.
 */
final class AdbLink {

    private static final int CNXN = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;
    private static final int STLS = 0x534c5453;

    private static KeyPair kp;
    private static X509Certificate cert;

    private AdbLink() {}

    /** Create (once) and persist an RSA keypair + self-signed cert in our sandbox. */
    static synchronized void key(Context ctx) throws Exception {
        if (kp != null) return;
        File priv = new File(ctx.getFilesDir(), "adbkey");
        File pub = new File(ctx.getFilesDir(), "adbkey.pub.der");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        if (priv.exists() && pub.exists()) {
            kp = new KeyPair(kf.generatePublic(new X509EncodedKeySpec(read(pub))),
                    kf.generatePrivate(new PKCS8EncodedKeySpec(read(priv))));
        } else {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            kp = g.generateKeyPair();
            write(priv, kp.getPrivate().getEncoded());
            write(pub, kp.getPublic().getEncoded());
        }
        cert = selfSigned(kp);
    }

    private static byte[] read(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        }
    }

    private static void write(File f, byte[] d) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) { out.write(d); }
    }

    // ---- minimal DER writer, just enough for a v3 RSA/SHA256 self-signed cert ----

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p, 0, p.length);
        byte[] b = body.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        int len = b.length;
        if (len < 0x80) o.write(len);
        else if (len < 0x100) { o.write(0x81); o.write(len); }
        else if (len < 0x10000) { o.write(0x82); o.write(len >> 8); o.write(len & 0xff); }
        else { o.write(0x83); o.write(len >> 16); o.write((len >> 8) & 0xff); o.write(len & 0xff); }
        o.write(b, 0, b.length);
        return o.toByteArray();
    }

    private static byte[] oid(int... v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(v[0] * 40 + v[1]);
        for (int i = 2; i < v.length; i++) {
            int x = v[i];
            byte[] t = new byte[5];
            int n = 0;
            t[n++] = (byte) (x & 0x7f);
            x >>>= 7;
            while (x > 0) { t[n++] = (byte) ((x & 0x7f) | 0x80); x >>>= 7; }
            for (int j = n - 1; j >= 0; j--) o.write(t[j] | (j > 0 ? 0x80 : 0));
        }
        return der(0x06, o.toByteArray());
    }

    private static X509Certificate selfSigned(KeyPair kp) throws Exception {
        byte[] sha256 = oid(1, 2, 840, 113549, 1, 1, 11);      // sha256WithRSAEncryption
        byte[] alg = der(0x30, sha256, new byte[]{5, 0});
        byte[] name = der(0x30, der(0x31, der(0x30,
                oid(2, 5, 4, 3),
                der(0x0c, "Pbot console".getBytes("UTF-8")))));
        byte[] validity = der(0x30,
                der(0x17, "250101000000Z".getBytes()),
                der(0x18, "20991231000000Z".getBytes()));
        byte[] tbs = der(0x30,
                der(0xa0, der(0x02, new byte[]{2})),            // version v3
                der(0x02, new byte[]{1}),                       // serial
                alg, name, validity, name,
                kp.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] sigBits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, sigBits, 1, sig.length);
        byte[] certDer = der(0x30, tbs, alg, der(0x03, sigBits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certDer));
    }

    // ---- ADB public-key blob (RSAPublicKey struct) + pairing packet framing ----

    /** The base64 "adbkey-base64 name" string adbd expects our key in. */
    static String adbPub() throws Exception {
        RSAPublicKey pk = (RSAPublicKey) kp.getPublic();
        BigInteger n = pk.getModulus();
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = two32.subtract(n.mod(two32).modInverse(two32));
        BigInteger rr = BigInteger.ONE.shiftLeft(4096).mod(n);
        ByteBuffer b = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(64).putInt(n0inv.intValue()).put(le(n, 256)).put(le(rr, 256))
                .putInt(pk.getPublicExponent().intValue());
        return Base64.encodeToString(b.array(), Base64.NO_WRAP) + " pbot@console";
    }

    /** Little-endian fixed-width byte encoding of a non-negative BigInteger. */
    private static byte[] le(BigInteger v, int len) {
        byte[] big = v.toByteArray();
        byte[] out = new byte[len];
        for (int i = 0; i < len && i < big.length; i++) out[i] = big[big.length - 1 - i];
        return out;
    }

    // ---- TLS (client side, mutual cert auth, TLS1.3) ----

    private static SSLSocket tls(Socket raw, String host, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("adb", kp.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        TrustManager[] tm = new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLContext ctx = SSLContext.getInstance("TLSv1.3");
        ctx.init(kmf.getKeyManagers(), tm, new SecureRandom());
        SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(raw, host, port, true);
        ssl.setEnabledProtocols(new String[]{"TLSv1.3"});
        ssl.setUseClientMode(true);
        ssl.startHandshake();
        return ssl;
    }

    // ---- pairing (SPAKE2 + AES-GCM) ----

    static void pair(Context ctx, int port, String code) throws Exception {
        key(ctx);
        Socket raw = new Socket();
        raw.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        raw.setSoTimeout(15000);
        try (Socket plain = raw; SSLSocket ssl = tls(raw, "127.0.0.1", port)) {
            byte[] key = SSLSockets.exportKeyingMaterial(ssl, "adb-label\u0000", null, 64);
            byte[] passwordBytes = concat(code.trim().getBytes("UTF-8"), key);
            Spake2 sp = new Spake2(passwordBytes);
            DataInputStream in = new DataInputStream(ssl.getInputStream());
            OutputStream out = ssl.getOutputStream();
            // send our SPAKE2 public; receive theirs
            out.write(packetHeader(0, 32));
            out.write(sp.msg);
            out.flush();
            byte[] theirs = packet(in, 0);
            byte[] aes = hkdf(sp.finish(theirs),
                    "adb pairing_auth aes-128-gcm key".getBytes("UTF-8"), 16);
            byte[] peer = new byte[8192];
            peer[0] = 0; // peer-info type byte
            byte[] keyStr = adbPub().getBytes("UTF-8");
            System.arraycopy(keyStr, 0, peer, 1, Math.min(keyStr.length, 8190));
            byte[] enc = gcm(1, aes, 0, peer);
            out.write(packetHeader(1, enc.length));
            out.write(enc);
            out.flush();
            byte[] resp = packet(in, 1);
            try { gcm(2, aes, 0, resp); }
            catch (Exception e) { throw new Exception("wrong-code"); }
        } catch (EOFException | SocketException e) {
            throw new Exception("wrong-code");
        }
    }

    private static byte[] packetHeader(int type, int len) {
        return ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN).put((byte) 1).put((byte) type).putInt(len).array();
    }

    private static byte[] packet(DataInputStream in, int wantType) throws Exception {
        byte[] h = new byte[6];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.BIG_ENDIAN);
        int ver = b.get();
        int type = b.get();
        int len = b.getInt();
        if (ver != 1 || type != wantType || len < 0 || len > (1 << 14)) throw new Exception("bad-packet");
        byte[] p = new byte[len];
        in.readFully(p);
        return p;
    }

    private static byte[] gcm(int mode, byte[] key, long counter, byte[] data) throws Exception {
        byte[] nonce = new byte[12];
        ByteBuffer.wrap(nonce).order(ByteOrder.LITTLE_ENDIAN).putLong(counter);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return c.doFinal(data);
    }

    private static byte[] hkdf(byte[] ikm, byte[] info, int len) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        byte[] t = mac.doFinal();
        byte[] out = new byte[len];
        System.arraycopy(t, 0, out, 0, len);
        return out;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- SPAKE2 over edwards25519 (Ed25519 coordinates) ----

    /** Pure-Java SPAKE2 over edwards25519. */
    static final class Spake2 {
        private static final BigInteger Q = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
        private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
                .add(new BigInteger("27742317777372353535851937790883648493"));
        private static final BigInteger D = BigInteger.valueOf(-121665)
                .multiply(BigInteger.valueOf(121666).modInverse(Q)).mod(Q);
        private static final BigInteger D2 = D.add(D).mod(Q);
        private static final BigInteger SQRTM1 = BigInteger.valueOf(2)
                .modPow(Q.subtract(BigInteger.ONE).shiftRight(2), Q); // 2^((q-1)/4)

        private static final byte[] M = hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e");
        private static final byte[] N = hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778");
        private static final byte[] ME = name("adb pair client");
        private static final byte[] THEM = name("adb pair server");

        final byte[] msg;          // our compressed public point
        private final BigInteger priv;      // x * 8
        private final BigInteger pwScalar;  // h(password) mod L, made a multiple of 8 by adding multiples of L
        private final byte[] pwHash;

        Spake2(byte[] password) throws Exception {
            byte[] seed = new byte[64];
            new SecureRandom().nextBytes(seed);
            priv = leInt(seed).mod(L).shiftLeft(3);
            pwHash = MessageDigest.getInstance("SHA-512").digest(password);
            BigInteger s = leInt(pwHash).mod(L);
            if (s.testBit(0)) s = s.add(L);
            if (s.testBit(1)) s = s.add(L.shiftLeft(1));
            if (s.testBit(2)) s = s.add(L.shiftLeft(2));
            pwScalar = s;
            // blind our value with M, then compress: msg = enc(priv*G + pw*M)
            msg = encode(add(mul(base(), priv), mul(decode(M), pwScalar)));
        }

        byte[] finish(byte[] peerMsg) throws Exception {
            if (peerMsg.length != 32) throw new Exception("bad-spake");
            byte[] kp = encode(mul(add(decode(peerMsg), neg(mul(decode(N), pwScalar))), priv));
            MessageDigest h = MessageDigest.getInstance("SHA-512");
            lp(h, ME); lp(h, THEM); lp(h, msg); lp(h, peerMsg); lp(h, kp); lp(h, pwHash);
            return h.digest();
        }

        private static byte[] name(String s) {
            byte[] b = s.getBytes();
            byte[] n = new byte[b.length + 1]; // ends with a null like the C string
            System.arraycopy(b, 0, n, 0, b.length);
            return n;
        }

        private static void lp(MessageDigest h, byte[] v) {
            h.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v.length).array());
            h.update(v);
        }

        private static byte[] hex(String s) {
            byte[] r = new byte[s.length() / 2];
            for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            return r;
        }

        /** Little-endian bytes -> non-negative BigInteger. */
        private static BigInteger leInt(byte[] b) {
            byte[] big = new byte[b.length + 1];
            for (int i = 0; i < b.length; i++) big[b.length - i] = b[i];
            return new BigInteger(big);
        }

        // Extended (Edwards) coordinates, unified addition law for a=-1 twisted Edwards.
        private static BigInteger[] add(BigInteger[] p, BigInteger[] r) {
            BigInteger A = p[1].subtract(p[0]).multiply(r[1].subtract(r[0])).mod(Q);
            BigInteger B = p[1].add(p[0]).multiply(r[1].add(r[0])).mod(Q);
            BigInteger C = p[3].multiply(D2).multiply(r[3]).mod(Q);
            BigInteger Dd = p[2].multiply(r[2]).shiftLeft(1).mod(Q);
            BigInteger E = B.subtract(A), F = Dd.subtract(C), G = Dd.add(C), H = B.add(A);
            return new BigInteger[]{E.multiply(F).mod(Q), G.multiply(H).mod(Q),
                    F.multiply(G).mod(Q), E.multiply(H).mod(Q)};
        }

        private static BigInteger[] neg(BigInteger[] p) {
            return new BigInteger[]{Q.subtract(p[0]).mod(Q), p[1], p[2], Q.subtract(p[3]).mod(Q)};
        }

        private static BigInteger[] mul(BigInteger[] p, BigInteger s) {
            BigInteger[] acc = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
            for (int i = s.bitLength() - 1; i >= 0; i--) {
                acc = add(acc, acc);
                if (s.testBit(i)) acc = add(acc, p);
            }
            return acc;
        }

        private static BigInteger[] base() {
            BigInteger y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(Q)).mod(Q);
            BigInteger x = xOf(y, false);
            return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(Q)};
        }

        /** Recover x from y (curve equation) with the requested parity, or null. */
        private static BigInteger xOf(BigInteger y, boolean odd) {
            BigInteger y2 = y.multiply(y).mod(Q);
            BigInteger u = y2.subtract(BigInteger.ONE);                       // y^2 - 1
            BigInteger v = D.multiply(y2).add(BigInteger.ONE).modInverse(Q); // 1 / (d*y^2 + 1)
            BigInteger xx = u.multiply(v).mod(Q);
            BigInteger x = xx.modPow(Q.add(BigInteger.valueOf(3)).shiftRight(3), Q); // ^((q+3)/8)
            if (!x.multiply(x).subtract(xx).mod(Q).equals(BigInteger.ZERO)) x = x.multiply(SQRTM1).mod(Q);
            if (!x.multiply(x).subtract(xx).mod(Q).equals(BigInteger.ZERO)) return null; // invalid point
            if (x.testBit(0) != odd) x = Q.subtract(x).mod(Q);
            return x;
        }

        private static BigInteger[] decode(byte[] e) throws Exception {
            byte[] b = e.clone();
            boolean odd = (b[31] & 0x80) != 0;
            b[31] &= 0x7f;
            BigInteger y = leInt(b);
            if (y.compareTo(Q) >= 0) throw new Exception("bad-point");
            BigInteger x = xOf(y, odd);
            if (x == null) throw new Exception("bad-point");
            return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(Q)};
        }

        private static byte[] encode(BigInteger[] p) {
            BigInteger zi = p[2].modInverse(Q);
            BigInteger x = p[0].multiply(zi).mod(Q);
            byte[] y = le(p[1].multiply(zi).mod(Q), 32);
            if (x.testBit(0)) y[31] |= 0x80;
            return y;
        }
    }

    // ---- ADB service wire protocol ----

    private static final class Msg {
        int cmd, a0, a1;
        byte[] data;
    }

    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws Exception {
        int sum = 0;
        if (data != null) for (byte x : data) sum += x & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(cmd).putInt(a0).putInt(a1)
                .putInt(data != null ? data.length : 0)
                .putInt(sum)
                .putInt(cmd ^ 0xffffffff);
        out.write(h.array());
        if (data != null) out.write(data);
        out.flush();
    }

    private static Msg recv(DataInputStream in) throws Exception {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = b.getInt();
        m.a0 = b.getInt();
        m.a1 = b.getInt();
        int len = b.getInt();
        if (len < 0 || len > (1 << 20)) throw new Exception("bad-adb-message"); // body checksum not verified
        m.data = new byte[len];
        in.readFully(m.data);
        return m;
    }

    // Serialize shell calls, space them ~700ms apart, and retry once after a
    // cool-down on a socket failure.
    private static long lastClose = 0;

    /** Run one shell command, returning its output (stderr merged in). */
    static synchronized String shell(Context ctx, int port, String cmd) throws Exception {
        long wait = lastClose + 700 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        try {
            return shell1(ctx, port, cmd);
        } catch (SocketException e) {
            Thread.sleep(1200);
            return shell1(ctx, port, cmd);
        } finally {
            lastClose = System.currentTimeMillis();
        }
    }

    private static String shell1(Context ctx, int port, String cmd) throws Exception {
        key(ctx);
        Socket raw = new Socket();
        raw.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        raw.setSoTimeout(30000);
        Socket sock = raw;
        try {   // closes the socket on every way out, a failed handshake too
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            final int VER = 0x01000001;
            send(out, CNXN, VER, 256 * 1024, "host::\u0000".getBytes("UTF-8"));
            Msg m = recv(in);
            if (m.cmd == STLS) {                             // engage TLS, then re-handshake
                send(out, STLS, 0x01000000, 0, null);
                SSLSocket ssl = tls(raw, "127.0.0.1", port);
                sock = ssl;
                in = new DataInputStream(ssl.getInputStream());
                out = ssl.getOutputStream();
                m = recv(in);
            }
            if (m.cmd == AUTH) throw new Exception("not-paired");
            if (m.cmd != CNXN) throw new Exception("no-connect");

            send(out, OPEN, 1, 0, ("exec:" + cmd + " 2>&1\u0000").getBytes("UTF-8"));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int theirId = 0;
            while (true) {
                m = recv(in);
                if (m.cmd == OKAY) theirId = m.a0;
                else if (m.cmd == WRTE) {
                    o.write(m.data, 0, m.data.length);
                    send(out, OKAY, 1, m.a0, null);
                } else if (m.cmd == CLSE) {
                    try { send(out, CLSE, 1, theirId, null); } catch (Exception ig) { }
                    return o.toString("UTF-8");
                }
            }
        } finally {
            try { sock.close(); } catch (Exception ig) { }
        }
    }
}
