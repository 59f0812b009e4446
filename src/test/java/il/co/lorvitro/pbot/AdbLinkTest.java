/*
 * Checks AdbLink's pair and shell calls against a local test daemon, and against a socket peer
 * that speaks just enough of the wire format to give bad replies. Each failure is expected as an
 * exception with a fixed message.
 */
package il.co.lorvitro.pbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import il.co.lorvitro.pbot.host.Adbd;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Adbd.ShadowSSLSockets.class)
public class AdbLinkTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pairsOnlyWithTheCodeTheTabletShows() throws Exception {
        Adbd d = Adbd.start();
        try {
            // Picked so it always differs from whatever code the daemon shows.
            String wrong = d.code.equals("123456") ? "654321" : "123456";
            assertEquals("wrong-code", assertThrows(Exception.class, () -> AdbLink.pair(ctx, d.pairPort, wrong)).getMessage());
            // Tried after the failed pairing, so it shows that attempt left nothing paired.
            assertEquals("not-paired", assertThrows(Exception.class, () -> AdbLink.shell(ctx, d.connectPort, "echo hi")).getMessage());
            AdbLink.pair(ctx, d.pairPort, d.code);
            assertEquals("hi\n", AdbLink.shell(ctx, d.connectPort, "echo hi"));
        } finally {
            d.stop();
        }
    }

    /** A daemon answering CNXN with an unexpected command, then with an oversize length. */
    @Test
    public void refusesAnswersThatAreNotAdb() throws Exception {
        // Port 0 takes a free port; both shell calls below connect to it in turn.
        try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // The first connection gets a reply with length 0, the second one with 1 << 21 =
                // 2097152; only the 24-byte header is ever sent.
                for (int len : new int[]{0, 1 << 21})
                    try (Socket s = ss.accept()) {
                        new DataInputStream(s.getInputStream()).readFully(new byte[24 + 7]);   // CNXN "host::\0"
                        s.getOutputStream().write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(0x59414b4f).putInt(0).putInt(0).putInt(len).array());  // OKAY
                    } catch (Exception ignored) { }
            }).start();
            // The same command gives no-connect with length 0 but bad-adb-message with the
            // oversize length, so the length is rejected before the command is judged.
            assertEquals("no-connect", assertThrows(Exception.class, () -> AdbLink.shell(ctx, ss.getLocalPort(), "echo")).getMessage());
            assertEquals("bad-adb-message", assertThrows(Exception.class, () -> AdbLink.shell(ctx, ss.getLocalPort(), "echo")).getMessage());
        }
    }
}
