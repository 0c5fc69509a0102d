/*
 * Tests the server-mode rules on a phone reset by ServerModeJobsTest before each test. The rules
 * covered are how long a handshake counts in the watchdog and on the screen, the WireGuard
 * settings text built from the registration, and the reason a blocked tunnel start reports.
 * screenWith writes the shared VpnGlobalState by hand and reads the title back. This lets the
 * screen be checked without a running tunnel.
 */
package app.wg;

import static app.wg.ServerModeJobsTest.activity;
import static app.wg.ServerModeJobsTest.later;
import static app.wg.ServerModeJobsTest.server;
import static app.wg.ServerModeJobsTest.title;
import static app.wg.ServerModeJobsTest.until;
import static app.wg.ServerModeJobsTest.watchdog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.pelmevik.agent.AppHost;
import com.pelmevik.agent.vpn.ShieldVpnService;

import java.io.File;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.activation.BlockedState;
import app.activation.WgTunnel;
import app.activation.WgDeviceConfig;
import app.compat.TunnelHelpers;
import app.vpn.tunnel.TunHandle;
import app.vpn.tunnel.TunnelCallbacks;
import app.vpn.tunnel.VpnGlobalState;
import kotlin.jvm.functions.Function1;

/** The rules under server mode: handshake age, back-off, the settings text and the start failures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerModeRulesTest {
    @Before
    public void setUp() throws Exception {
        ServerModeJobsTest.freshPhone();
    }

    @After
    public void tearDown() {
        ServerModeJobsTest.stop();
    }

    /** The screen as the service leaves the shared state: server mode running, with this handshake and start. */
    private static String screenWith(long handshakeAgeSec, long startedAgoSec) {
        // A negative handshake age stores 0, meaning no handshake yet. Otherwise the handshake is
        // set that many seconds before now, and the start is set the same way.
        long now = System.currentTimeMillis() / 1000;
        VpnGlobalState.vpnRunning.set(true);
        VpnGlobalState.exitModeLabel.set("EXIT_ALL_IPV4");
        VpnGlobalState.setState("běží", 0L, 2);
        VpnGlobalState.startedEpochSecValue.set(now - startedAgoSec);
        VpnGlobalState.lastHandshakeEpochSecValue.set(handshakeAgeSec < 0 ? 0L : now - handshakeAgeSec);
        activity.refreshUi();
        return title();
    }

    private static ShieldVpnService service() {
        return AppHost.service.get();
    }

    @Test
    public void aHandshakeCountsFor180SecondsInTheWatchdogAndOnTheScreen() {
        ServerModeJobsTest.launchAndActivate();
        ServerModeJobsTest.chooseServer();
        until(() -> VpnGlobalState.lastHandshakeEpochSecValue.get() > 0, 7000);
        assertEquals("běží", watchdog());
        // The two steps, 179 and then 2 more, fall on either side of the 180-second limit named by
        // the test.
        later(179);
        assertEquals("běží", watchdog());
        later(2);
        assertEquals("čeká na server", watchdog());

        // With the service destroyed, the screen reads only what screenWith sets. The four cases
        // mean a handshake 170 s old still shows Chráněno and one 190 s old does not. With no
        // handshake, the screen shows Připojuji… 50 s after the start and Server nedostupný at 70
        // s.
        AppHost.stopService();
        assertEquals("Chráněno", screenWith(170, 300));
        assertEquals("Server nedostupný", screenWith(190, 300));
        assertEquals("Připojuji…", screenWith(-1, 50));
        assertEquals("Server nedostupný", screenWith(-1, 70));
    }

    @Test
    public void settingsTextNamesThePeerFromTheRegistration() {
        ServerModeJobsTest.launchAndActivate();
        WgDeviceConfig cfg = TunnelHelpers.loadTunnelConfig(RuntimeEnvironment.getApplication());
        StringBuilder key = new StringBuilder();
        // Each decoded key byte becomes two lowercase hex digits, so 0x0A gives "0a". The server's
        // 32-byte key therefore gives 64 characters.
        for (byte b : Base64.getDecoder().decode(server.nodePublicKey)) {
            key.append(String.format("%02x", b));
        }
        // The whole text is compared, so the line order and the trailing newline are part of the
        // rule.
        assertEquals("replace_peers=true\npublic_key=" + key + "\nendpoint=127.0.0.1:" + server.udp.getLocalPort()
                + "\npersistent_keepalive_interval=25\nreplace_allowed_ips=true\nallowed_ip=0.0.0.0/0\n",
                service().settingsFor(cfg));
    }

    @Test
    public void startFailuresBlockTheTunnelWithTheirReason() throws Exception {
        ServerModeJobsTest.launchAndActivate();
        ShieldVpnService service = service();
        WgDeviceConfig cfg = TunnelHelpers.loadTunnelConfig(service);
        // One TUN handle and one settings text serve every start below, and each start changes
        // only one input.
        TunHandle tun = new TunHandle(service.establishTun(cfg));
        String settings = service.settingsFor(cfg);
        // A protector that refuses every socket makes the start fail before the tunnel is turned
        // on.
        Function1<Object, Object> refuse = fd -> false;
        assertEquals("PROTECT_FAILED", start(tun, settings, refuse));
        // Removing the host leaves "endpoint=:port", which the tunnel cannot turn on with.
        assertEquals("TURN_ON_FAILED", start(tun, settings.replace("127.0.0.1", ""), new TunnelCallbacks(service, 3)));

        File key = new File(service.getNoBackupFilesDir(), "wg_device_key.bin");
        File aside = new File(key.getPath() + ".aside");
        // Renaming the stored device key, rather than deleting it, lets it be put back so later
        // starts find it.
        assertTrue(key.renameTo(aside));
        assertEquals("KEY:KEY_LOST", start(tun, settings, new TunnelCallbacks(service, 3)));
        assertTrue(aside.renameTo(key));

        File library = new File(System.getProperty("java.library.path"), System.mapLibraryName("wg-go"));
        File away = new File(library.getPath() + ".aside");
        assertTrue(library.renameTo(away));
        // The finally block restores the native library even when the assertion fails, so other
        // tests still load it.
        try {
            assertEquals("LIBRARY_MISSING", start(tun, settings, new TunnelCallbacks(service, 3)));
        } finally {
            assertTrue(away.renameTo(library));
        }
    }

    /** A tunnel start of a new device, as the service makes it, and the reason it was blocked. */
    private static String start(TunHandle tun, String settings, Function1 protector) {
        WgTunnel tunnel = new WgTunnel(new TunnelCallbacks(AppHost.service.get(), 4));
        // A start that is not blocked fails the cast, which fails the test.
        return ((BlockedState) WgTunnel.start(tunnel, tun, settings, protector)).reason;
    }
}
