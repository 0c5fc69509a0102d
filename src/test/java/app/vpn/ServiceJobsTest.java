/*
 * Starts the VPN service as Android would and plays the phone's apps by writing raw IPv4 packets
 * into TunDevice.apps, then reads back whatever the service writes to the app side. The helpers
 * build TCP and UDP packets from APP to HOST and read fields back at fixed byte offsets, and
 * connect() and serve() set up a flow through the service to a loopback server. VpnGlobalState and
 * TunDevice.Protect are static and shared with the other test classes, so reset() sets them back
 * before each test and stop() ends any service still running after it. The waits poll in real time
 * while idling the main looper, so the service's threads and its posted main-thread work can both
 * move.
 */
package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pelmevik.agent.vpn.ShieldVpnService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.tunnel.KillSwitchMode;
import app.vpn.tunnel.NetworkCallbackAdapter;
import app.vpn.tunnel.ParsedPacket;
import app.vpn.tunnel.ServiceState;
import app.vpn.tunnel.SessionConfig;
import app.vpn.tunnel.StopReason;
import app.vpn.tunnel.PacketBuilder;
import app.vpn.tunnel.ThreatLevel;
import app.vpn.tunnel.VpnGlobalState;
import stubs.TunDevice;

/** The service's jobs, run as the app starts it, with the apps played at the TUN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * APP is the source address of every packet sent in. HOST is loopback, so the connections the
     * service opens on the apps' behalf reach sockets bound in the tests themselves.
     */
    static final String APP = "10.0.0.2";
    static final String HOST = "127.0.0.1";

    /**
     * Each test sets this so stop() can end the run; it stays null if a test fails before starting
     * the service.
     */
    ShieldVpnService service;

    @Before
    public void reset() {
        // The user has agreed to the VPN; always-on and lockdown are off.
        ShadowVpnService.setPrepareResult(null);
        // These are statics that outlive a test, so each test starts with always-on and lockdown
        // off, no VPN marked running and no earlier check verdict.
        TunDevice.Protect.alwaysOn = false;
        TunDevice.Protect.lockdown = false;
        VpnGlobalState.vpnRunning.set(false);
        VpnGlobalState.lastCheck.set(null);
    }

    @After
    public void stop() {
        // Only a service that is not already STOPPED is ended, so a service that was revoked
        // during the test is left as it is.
        if (service != null && service.state != ServiceState.STOPPED) {
            service.restarter.restart();
        }
    }

    static ShieldVpnService start(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ShieldVpnService.class).setAction(action);
        // create() runs onCreate, startCommand(0, 1) delivers the intent with flags 0 and start id
        // 1, and get() returns the live instance.
        return Robolectric.buildService(ShieldVpnService.class, intent).create().startCommand(0, 1).get();
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time. Each round moves the main looper 50 ms of virtual time
        // and sleeps 20 ms of real time so the service's background threads get to run, and the
        // loop fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static void send(byte[] packet) throws Exception {
        // Each call carries one whole IP packet, which the service reads as if an app had sent it.
        TunDevice.apps.write(ByteBuffer.wrap(packet));
    }

    /** Reads packets off the TUN until one matches. */
    static byte[] receive(Predicate<byte[]> wanted, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // 65535 is the largest IPv4 total length, so no packet is truncated.
        byte[] buf = new byte[65535];
        while (true) {
            // The time left is recomputed on every loop, so packets that do not match cannot
            // stretch the wait beyond timeoutMs. A value of 0 must never reach setSoTimeout,
            // because 0 would mean wait forever.
            int left = (int) (end - System.currentTimeMillis());
            assertTrue("no packet", left > 0);
            TunDevice.apps.socket().setSoTimeout(left);
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            TunDevice.apps.socket().receive(p);
            // The buffer is reused, so the match is copied and cut to the datagram's own length.
            // Packets that do not match are dropped for good.
            byte[] packet = Arrays.copyOf(buf, p.getLength());
            if (wanted.test(packet)) {
                return packet;
            }
        }
    }

    /**
     * flags is the raw TCP flag byte, as the tests use it: 0x02 SYN, 0x10 ACK, 0x12 SYN+ACK, 0x14
     * RST+ACK, 0x11 FIN+ACK.
     */
    static byte[] tcp(int srcPort, int dstPort, long seq, long ack, int flags) {
        return PacketBuilder.buildTcpSegment(APP, HOST, srcPort, dstPort, seq, ack, flags);
    }

    static byte[] tcpData(int srcPort, int dstPort, long seq, long ack, byte[] payload) {
        byte[] buf = new byte[40 + payload.length];
        PacketBuilder.writeTcpSegment(buf, 0x0A000002, 0x7F000001, srcPort, dstPort, seq, ack, payload, 0, payload.length);
        return buf;
    }

    static byte[] udp(int srcPort, int dstPort, byte[] payload) {
        // Hand-built IPv4 and UDP packet: 0x45 means version 4 with a 5-word header, byte 8 is the
        // TTL and 17 marks UDP. Only the low bytes of the total and UDP lengths are written, so
        // the payload must stay under 228 bytes. For example, "hello" gives a total of 33 and a
        // UDP length of 13.
        byte[] b = new byte[28 + payload.length];
        b[0] = 0x45;
        b[3] = (byte) b.length;
        b[8] = 64;
        b[9] = 17;
        PacketBuilder.writeAddress(12, APP, b);
        PacketBuilder.writeAddress(16, HOST, b);
        b[20] = (byte) (srcPort >> 8);
        b[21] = (byte) srcPort;
        b[22] = (byte) (dstPort >> 8);
        b[23] = (byte) dstPort;
        b[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, b, 28, payload.length);
        return b;
    }

    static ParsedPacket parse(byte[] packet) {
        return PacketBuilder.parseIpv4(packet, packet.length);
    }

    /**
     * Reads 4 big-endian bytes as an unsigned value. With a 20-byte IP header, offset 24 is the
     * TCP sequence number and offset 28 the acknowledgement number.
     */
    static long u32(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).getInt() & 0xFFFFFFFFL;
    }

    static byte[] payload(byte[] packet) {
        // The IP header length is the low nibble of byte 0 times 4. The TCP header length is the
        // high nibble of TCP byte 12 times 4, while UDP's header is a fixed 8. For example, 0x45
        // and a data offset of 0x50 put the payload at byte 40.
        int ihl = (packet[0] & 15) * 4;
        int start = ihl + (parse(packet).protocol == 17 ? 8 : ((packet[ihl + 12] & 255) >> 4) * 4);
        return Arrays.copyOfRange(packet, start, packet.length);
    }

    static Predicate<byte[]> flags(int port, int flags) {
        // The flags must match exactly, so a pure ACK (0x10) does not match FIN+ACK (0x11).
        return p -> parse(p).dstPort == port && parse(p).tcpFlags == flags;
    }

    /** Opens a flow from the app to a server on this machine; answers the server's sequence number. */
    static long connect(int appPort, int serverPort) throws Exception {
        // The SYN uses sequence 1000, so the SYN+ACK must acknowledge 1001. The server's initial
        // sequence plus one is what the app acknowledges next, and that is the value returned.
        send(tcp(appPort, serverPort, 1000, 0, 0x02));
        byte[] synAck = receive(flags(appPort, 0x12), 5000);
        assertEquals(1001, u32(synAck, 28));
        return u32(synAck, 24) + 1;
    }

    static Thread serve(ServerSocket server, boolean echo) {
        // Accepts a single connection and reads until end of stream, echoing each chunk back if
        // asked. As a daemon thread it never holds the JVM open.
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (echo) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (Exception ignored) {
                // The test has ended.
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void localProtectionRelaysTcpAndUdpSweepsIdleAndResetsUnknownFlows() throws Exception {
        // Covers four cases on one service: a TCP echo, a UDP echo, a stray ACK answered with a
        // reset, and a flow to a silent server that is swept once idle.
        service = start("com.pelmevik.agent.VPN_START");
        assertEquals(ServiceState.RUNNING, service.state);
        assertEquals("LOCAL_ONLY", VpnGlobalState.exitModeLabel.get());
        // Port 0 picks any free port. The backlog is 5 and all sockets are bound to loopback.
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName(HOST));
             ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName(HOST));
             DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getByName(HOST))) {
            serve(echo, true);
            long seq = connect(40000, echo.getLocalPort());
            send(tcpData(40000, echo.getLocalPort(), 1001, seq, "ping".getBytes()));
            byte[] back = receive(p -> parse(p).dstPort == 40000 && payload(p).length > 0, 5000);
            assertArrayEquals("ping".getBytes(), payload(back));
            // The reply comes from the server's real port, so the service writes it back as that
            // server.
            assertEquals(echo.getLocalPort(), parse(back).srcPort);

            // Answers one datagram, sending it back to whichever address it came from, which is
            // the socket the service opened.
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[512], 512);
                    udpEcho.receive(p);
                    udpEcho.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception ignored) {
                    // The test has ended.
                }
            }).start();
            send(udp(40001, udpEcho.getLocalPort(), "hello".getBytes()));
            byte[] reply = receive(p -> parse(p).protocol == 17, 5000);
            assertArrayEquals("hello".getBytes(), payload(reply));
            assertEquals(udpEcho.getLocalPort(), parse(reply).srcPort);
            assertEquals(40001, parse(reply).dstPort);

            // An ACK on port 40002, for which no SYN was ever sent, must be answered with RST+ACK
            // acknowledging 5001, one past its sequence number 5000.
            send(tcp(40002, echo.getLocalPort(), 5000, 1, 0x10));
            byte[] rst = receive(flags(40002, 0x14), 5000);
            assertEquals(5001, u32(rst, 28));

            // The counter is read first because it is global and other flows may have added to it;
            // only the rise of one is checked.
            long swept = VpnGlobalState.tcpExpiredNoFirstByte.get();
            // This server reads but never writes, so the flow stays without a first byte from the
            // server. The 30 s wait covers the service's sweep of such idle flows.
            serve(silent, false);
            long silentSeq = connect(40003, silent.getLocalPort());
            send(tcp(40003, silent.getLocalPort(), 1001, silentSeq, 0x10));
            // The app takes the reset only at the sequence number it expects next.
            byte[] expired = receive(flags(40003, 0x14), 30000);
            assertEquals(silentSeq, u32(expired, 24));
            assertEquals(1001, u32(expired, 28));
            assertEquals(swept + 1, VpnGlobalState.tcpExpiredNoFirstByte.get());
        }
    }

    @Test
    public void aTunThatEndsRestartsTheVpnAtMostThreeTimesAMinuteThenFails() throws Exception {
        // Each round closes the current TUN, waits for the service to leave RUNNING, then moves
        // the main looper 2 s so the restart can run. All four rounds fall within one virtual
        // minute.
        service = start("com.pelmevik.agent.VPN_START");
        for (int restart = 0; restart < 4; restart++) {
            ParcelFileDescriptor tun = service.tunDescriptor;
            tun.close();
            waitFor(() -> service.state != ServiceState.RUNNING, 5000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // The first three restarts must bring the service back on a new descriptor. The fourth
            // is refused, which leaves FAILED with RECOVERY_LIMIT.
            if (restart < 3) {
                assertEquals(ServiceState.RUNNING, service.state);
                assertNotSame(tun, service.tunDescriptor);
            }
        }
        assertEquals(ServiceState.FAILED, service.state);
        assertEquals(StopReason.RECOVERY_LIMIT, service.stopReason);
    }

    @Test
    public void networkChangeScreenOnAndRevokeAreHandled() throws Exception {
        service = start("com.pelmevik.agent.VPN_START");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Takes the first registered network callback. The cast fails unless it is the service's
        // NetworkCallbackAdapter.
        NetworkCallbackAdapter callback = (NetworkCallbackAdapter) shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkCapabilities cell = ShadowNetworkCapabilities.newInstance();
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        Network first = ShadowNetwork.newInstance(101);
        Network second = ShadowNetwork.newInstance(102);
        // The cellular network is reported first, so the counts taken next are the baseline with a
        // network up.
        callback.onCapabilitiesChanged(first, cell);
        ParcelFileDescriptor tun = service.tunDescriptor;
        // The number of pending tasks before any change. After each change, the tasks must drain
        // and then return to this count.
        int readers = service.pendingTasks.size();
        ShadowLog.clear();
        // Wi-Fi comes and goes twice within a minute; each change is recovered in place, on the same TUN.
        for (int change = 0; change < 4; change++) {
            if (change % 2 == 0) {
                callback.onCapabilitiesChanged(second, wifi);
            } else {
                callback.onLost(second);
            }
            waitFor(() -> service.pendingTasks.isEmpty(), 2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(readers, service.pendingTasks.size());
            assertSame(tun, service.tunDescriptor);
        }
        assertEquals(ServiceState.RUNNING, service.state);
        // No full recovery may appear in the log, so every change was handled without rebuilding
        // the VPN.
        assertFalse(ShadowLog.getLogsForTag("ShieldVpnService").stream().anyMatch(l -> l.msg.contains("recoverFullVpn")));

        TunDevice.Protect.alwaysOn = true;
        TunDevice.Protect.lockdown = true;
        // Lockdown is read again on screen-on, so flags changed while the service runs show up
        // after that broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KillSwitchMode.LOCKDOWN, VpnGlobalState.lockdownMode.get());

        // A revoke must stop the service itself with reason REVOKED, so stop() leaves it alone
        // afterwards.
        service.onRevoke();
        assertEquals(ServiceState.STOPPED, service.state);
        assertEquals(StopReason.REVOKED, service.stopReason);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void heartbeatLogsCountersAndRefreshesTheLockdownState() throws Exception {
        // The log is cleared before the start, so the heartbeat line found below comes from this
        // run.
        ShadowLog.clear();
        service = start("com.pelmevik.agent.VPN_START");
        assertEquals(KillSwitchMode.OFF, VpnGlobalState.lockdownMode.get());
        // Always-on is turned on only after the start reported OFF, so reaching ALWAYS_ON (not
        // LOCKDOWN, since lockdown stays off) shows that the heartbeat reads the state again.
        TunDevice.Protect.alwaysOn = true;
        waitFor(() -> ShadowLog.getLogsForTag("ShieldVpnService").stream()
                .anyMatch(l -> l.msg.startsWith("heartbeat state=RUNNING") && l.msg.contains("activeTcpSessions=")), 8000);
        waitFor(() -> VpnGlobalState.lockdownMode.get() == KillSwitchMode.ALWAYS_ON, 2000);
    }

    @Test
    public void checkProtectionPublishesItsVerdict() throws Exception {
        service = start("com.pelmevik.agent.VPN_START");
        // The check is delivered to the running service as a second start command with start id 2.
        service.onStartCommand(new Intent("com.pelmevik.agent.CHECK_PROTECTION"), 0, 2);
        waitFor(() -> VpnGlobalState.lastCheck.get() != null, 4000);
        SessionConfig verdict = VpnGlobalState.lastCheck.get();
        // In this setup (local-only mode, always-on and lockdown off) the verdict is RED and
        // carries a summary.
        assertEquals(ThreatLevel.RED, verdict.level);
        assertNotNull(verdict.summary);
    }
}
