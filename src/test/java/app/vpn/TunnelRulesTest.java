package app.vpn;

import static app.vpn.ServiceJobsTest.connect;
import static app.vpn.ServiceJobsTest.flags;
import static app.vpn.ServiceJobsTest.parse;
import static app.vpn.ServiceJobsTest.payload;
import static app.vpn.ServiceJobsTest.receive;
import static app.vpn.ServiceJobsTest.send;
import static app.vpn.ServiceJobsTest.tcp;
import static app.vpn.ServiceJobsTest.tcpData;
import static app.vpn.ServiceJobsTest.u32;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelmevik.agent.vpn.ShieldVpnService;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.tunnel.ChannelType;
import app.vpn.tunnel.ControlPacketType;
import app.vpn.tunnel.EnqueueResult;
import app.vpn.tunnel.PacketWrite;
import app.vpn.tunnel.ParsedPacket;
import app.vpn.tunnel.RateLimiter;
import app.vpn.tunnel.PacketBuilder;
import app.vpn.tunnel.TunControlQueue;
import kotlinx.coroutines.channels.ChannelResult;

/** The rules the local protection rests on. */
@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {

    @Test
    public void tcpSessionsSegmentReAckAndHalfCloseOnFin() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ShieldVpnService service = ServiceJobsTest.start("com.pelmevik.agent.VPN_START");
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            AtomicReference<Socket> accepted = new AtomicReference<>();
            StringBuilder received = new StringBuilder();
            Thread t = new Thread(() -> {
                try {
                    Socket s = server.accept();
                    accepted.set(s);
                    InputStream in = s.getInputStream();
                    for (int c; (c = in.read()) >= 0; ) {
                        synchronized (received) {
                            received.append((char) c);
                        }
                    }
                } catch (Exception ignored) {
                    // The test has ended.
                }
            });
            t.start();
            int port = server.getLocalPort();
            long seq = connect(41000, port);
            // A second SYN on an open flow changes nothing.
            send(tcp(41000, port, 1000, 0, 0x02));
            send(tcpData(41000, port, 1001, seq, "abc".getBytes()));
            long ack = u32(receive(p -> parse(p).dstPort == 41000 && parse(p).tcpFlags == 0x10, 5000), 28);
            assertEquals(1004, ack);
            // A retransmission of bytes already acknowledged is re-acked and not forwarded again.
            send(tcpData(41000, port, 1001, seq, "abc".getBytes()));
            assertEquals(1004, u32(receive(p -> parse(p).dstPort == 41000 && parse(p).tcpFlags == 0x10, 5000), 28));
            // One that starts with acknowledged bytes and carries new ones forwards only the new.
            send(tcpData(41000, port, 1001, seq, "abcdef".getBytes()));
            assertEquals(1007, u32(receive(p -> parse(p).dstPort == 41000 && parse(p).tcpFlags == 0x10, 5000), 28));

            // 3000 bytes from the server come back as segments of 1460, 1460 and 80 bytes.
            while (accepted.get() == null) {
                Thread.sleep(10);
            }
            accepted.get().getOutputStream().write(new byte[3000]);
            long next = seq;
            for (int expected : new int[]{1460, 1460, 80}) {
                byte[] segment = receive(p -> parse(p).dstPort == 41000 && payload(p).length > 0, 5000);
                assertEquals(expected, payload(segment).length);
                assertEquals(next, u32(segment, 24));
                next += expected;
            }

            // A FIN half-closes the flow: it is acked and the server reads its end, while the
            // server's reply still reaches the app. When the server closes, the app gets a FIN.
            send(tcp(41000, port, 1007, next, 0x11));
            assertEquals(1008, u32(receive(flags(41000, 0x10), 5000), 28));
            t.join(5000);
            synchronized (received) {
                assertEquals("abcdef", received.toString());
            }
            accepted.get().getOutputStream().write("done".getBytes());
            assertArrayEquals("done".getBytes(), payload(receive(p -> parse(p).dstPort == 41000 && payload(p).length > 0, 5000)));
            accepted.get().close();
            assertEquals(next + 4, u32(receive(flags(41000, 0x11), 5000), 24));
            ServiceJobsTest.waitFor(() -> service.packetRouter.connections.sessions.isEmpty(), 2000);
            send(tcp(41000, port, 1008, next + 5, 0x10));
            receive(flags(41000, 0x14), 5000);
        } finally {
            service.restarter.restart();
        }
    }

    @Test
    public void theControlQueueKeepsEachTypesBudget() {
        TunControlQueue queue = new TunControlQueue();
        PacketWrite rst = new PacketWrite(new byte[40], 40, false, ChannelType.CONTROL, null);
        for (int i = 0; i < 64; i++) {
            assertEquals(EnqueueResult.QUEUED, queue.offer(rst, ControlPacketType.TABLE_RST));
        }
        assertEquals(EnqueueResult.FULL, queue.offer(rst, ControlPacketType.TABLE_RST));
        // The types do not share their budgets, and a taken packet frees its slot.
        assertEquals(EnqueueResult.QUEUED, queue.offer(rst, ControlPacketType.UDP_REPLY));
        PacketWrite taken = (PacketWrite) queue.delegate.poll();
        assertSame(ControlPacketType.TABLE_RST, taken.controlKind);
        queue.release(taken);
        assertEquals(EnqueueResult.QUEUED, queue.offer(rst, ControlPacketType.TABLE_RST));

        // The byte limit holds even with packet slots left: 1 MiB for UDP replies.
        PacketWrite big = new PacketWrite(new byte[65000], 65000, false, ChannelType.CONTROL, null);
        int queued = 0;
        while (queue.offer(big, ControlPacketType.UDP_REPLY) == EnqueueResult.QUEUED) {
            queued++;
        }
        assertEquals(16, queued);

        assertSame(kotlin.Unit.INSTANCE, queue.trySend(rst));
        // A typed packet written through trySend is held to its own type's budget.
        PacketWrite tableRst = new PacketWrite(new byte[40], 40, false, ChannelType.CONTROL, ControlPacketType.TABLE_RST);
        assertTrue(queue.trySend(tableRst) instanceof ChannelResult.Failed);
        queue.closeWithError(null);
        assertEquals(EnqueueResult.CLOSED, queue.offer(rst, ControlPacketType.TCP_CONTROL));
    }

    @Test
    public void fullRecoveriesAreLimitedToThreeInSixtySeconds() {
        RateLimiter limiter = new RateLimiter();
        assertTrue(limiter.tryAcquire());
        assertTrue(limiter.tryAcquire());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        // A refusal is not recorded; exactly 60 s after the first two events they still count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        assertFalse(limiter.tryAcquire());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(limiter.tryAcquire());
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
    }

    @Test
    public void theParserRejectsShortPacketsAndClampsWhatItReads() {
        assertNull(PacketBuilder.parseIpv4(new byte[19], 19));

        byte[] v6 = new byte[40];
        v6[0] = 0x60;
        ParsedPacket six = PacketBuilder.parseIpv4(v6, 40);
        assertTrue(six.isIpv6);
        assertEquals(40, six.totalLength);

        byte[] syn = PacketBuilder.buildTcpSegment("10.0.0.2", "1.2.3.4", 1234, 80, 1, 0, 0x02);
        // Cut after the ports: the flags are not there, the ports are.
        ParsedPacket cut = PacketBuilder.parseIpv4(syn, 30);
        assertEquals(1234, cut.srcPort);
        assertEquals(0, cut.tcpFlags);
        assertEquals(30, cut.totalLength);
        // Cut inside the ports: none are read.
        assertEquals(0, PacketBuilder.parseIpv4(syn, 22).srcPort);

        byte[] icmp = syn.clone();
        icmp[9] = 1;
        ParsedPacket other = PacketBuilder.parseIpv4(icmp, 40);
        assertEquals(1, other.protocol);
        assertEquals(0, other.dstPort);
        assertEquals("1.2.3.4", other.dstIp);
    }
}
