/*
 * Runs the launcher end to end in server mode against a local activation server. freshPhone()
 * installs a test keystore provider with no keys, clears the static key stores and VPN state,
 * gives internet and consent, and starts the server accepting code KOD-1. The tests launch,
 * activate, pick the server exit and then poll the screen texts. until() pumps the app in 50 ms
 * steps against a real-time deadline, later() moves only the virtual clock, and watchdog() runs
 * one VpnWorker step directly. stop() puts the statics back so the tests that follow start with no
 * activation and in local mode.
 */
package app.wg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;

import com.pelmevik.agent.AppHost;
import com.pelmevik.agent.LauncherActivity;
import com.pelmevik.agent.wg.WgNative;

import java.security.Security;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.activation.KeyFiles;
import app.timer.ExitMode;
import app.vpn.tunnel.RetryState;
import app.vpn.tunnel.ServiceState;
import app.vpn.tunnel.VpnGlobalState;
import app.vpn.tunnel.VpnWorker;
import stubs.ActivationServer;
import stubs.KeystoreProvider;

/**
 * The server mode with its shield states and WireGuard line, and the mode switches and TUN
 * replacement, from the start. The screen is shown and redrawn all along: native graphics, as the
 * start (legacy graphics slows down with every frame).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerModeJobsTest {
    /**
     * Static because the helper methods are static and share one server and one screen per test.
     */
    static ActivationServer server;
    static LauncherActivity activity;

    @Before
    public void setUp() throws Exception {
        freshPhone();
    }

    /** A fresh phone with internet and VPN consent, and the activation stand-in it is pointed at. */
    static void freshPhone() throws Exception {
        // The keystore provider is swapped and emptied, and the static stores in KeyFiles are
        // nulled, so no key or registration from an earlier test carries over.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeystoreProvider());
        KeystoreProvider.KEYS.clear();
        KeyFiles.deviceKeyStore = null;
        KeyFiles.registrationStore = null;
        VpnGlobalState.vpnRunning.set(false);
        VpnGlobalState.setState("vypnuto", 0L, 0);
        AppHost.giveInternet();
        // The code KOD-1 maps to device number 1, which is the "Zařízení č. 1" text
        // launchAndActivate() waits for.
        server = new ActivationServer(Map.of("KOD-1", 1), 3);
        server.useInApp();
        AppHost.grantConsent();
    }

    @After
    public void tearDown() {
        stop();
    }

    /** Ends the run and leaves no activation or server mode behind for the tests that follow. */
    static void stop() {
        AppHost.stopService();
        server.stop();
        KeyFiles.deviceKeyStore = null;
        KeyFiles.registrationStore = null;
        // LOCAL_ONLY is the label the VPN service tests expect right after a start.
        VpnGlobalState.exitModeLabel.set("LOCAL_ONLY");
    }

    /** Runs the app until the condition holds, for at most ms of real time. */
    static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The failure message lists every text on screen, to show which state the app stopped
            // in.
            assertTrue("timed out; the screen shows " + AppHost.texts(activity), System.currentTimeMillis() < end);
            AppHost.run(50);
        }
    }

    static boolean shows(String text) {
        return AppHost.texts(activity).contains(text);
    }

    static String title() {
        return activity.titleView.getText().toString();
    }

    static String wireGuardLine() {
        // Returns an empty string when no WireGuard line is shown, so callers' equals() and
        // matches() checks just keep polling.
        return AppHost.texts(activity).stream().filter(t -> t.startsWith("WireGuard: ")).findFirst().orElse("");
    }

    /** Moves the app's clock (SystemClock, the main looper's) on by the given seconds. */
    static void later(long seconds) {
        // Only virtual time moves, so timers due within the span fire without any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Launches the screen, which starts the VPN, and activates the device with the code. */
    static void launchAndActivate() {
        activity = AppHost.launch().get();
        AppHost.run(200);
        typeCode();
        until(() -> shows("Zařízení č. 1"), 8000);
    }

    static void typeCode() {
        ((EditText) AppHost.byText(activity, "Aktivační kód")).setText("KOD-1");
        AppHost.byText(activity, "Aktivovat").performClick();
    }

    static void chooseServer() {
        // The server row is disabled until the app allows the switch, so the click waits for it.
        // The wait then ends on the running label ("běží").
        View row = activity.choiceViews.get(ExitMode.EXIT_ALL_IPV4).row;
        until(row::isEnabled, 3000);
        row.performClick();
        until(() -> "běží".equals(VpnGlobalState.stateLabel.get()), 10000);
    }

    @Test
    public void serverModeConnectsAndShowsProtectedWithTheHandshake() {
        launchAndActivate();
        chooseServer();
        // The title must first show connecting, then the WireGuard line reports running with no
        // handshake yet, then the title becomes protected. After that, the line shows the
        // handshake age in seconds.
        until(() -> "Připojuji…".equals(title()), 2000);
        until(() -> "WireGuard: běží · spojení se serverem zatím nebylo".equals(wireGuardLine()), 3000);
        until(() -> "Chráněno".equals(title()), 8000);
        assertEquals(View.VISIBLE, activity.chipView.getVisibility());
        assertTrue(shows("Připojeno přes server ✓"));
        until(() -> wireGuardLine().matches("WireGuard: běží · poslední spojení před \\d+ s"), 3000);
        // Traffic must have been counted in both directions.
        assertTrue(VpnGlobalState.rxBytesValue.get() > 0 && VpnGlobalState.txBytesValue.get() > 0);
    }

    /** The wg-go devices that are on, found by their sockets. */
    static int devices() {
        int on = 0;
        // Probes handles 0 to 15 and counts each one whose IPv4 socket is non-negative; handles
        // above 15 are not counted.
        for (int handle = 0; handle < 16; handle++) {
            on += WgNative.wgGetSocketV4(handle) >= 0 ? 1 : 0;
        }
        return on;
    }

    @Test
    public void switchingModeRunsOneWireGuardDeviceInServerModeAndNoneInLocal() {
        launchAndActivate();
        // Two rounds check that switching back and forth leaves exactly one device in server mode
        // and none in local mode, with the service kept RUNNING throughout.
        for (int round = 0; round < 2; round++) {
            chooseServer();
            until(() -> "Chráněno".equals(title()), 8000);
            assertEquals(1, devices());
            activity.choiceViews.get(ExitMode.LOCAL_ONLY).row.performClick();
            until(() -> "Lokální ochrana".equals(title()), 3000);
            until(() -> "WireGuard: neběží".equals(wireGuardLine()), 8000);
            assertEquals(0, devices());
        }
        assertEquals(ServiceState.RUNNING, AppHost.service.get().state);
    }

    @Test
    public void withoutAnActivationItIsBlockedAndActivatingReplacesTheTun() {
        // The stored mode is set to EXIT_ALL_IPV4 before the launch, so the app starts in server
        // mode with no activation and blocks traffic as NOT_REGISTERED.
        RuntimeEnvironment.getApplication().getSharedPreferences("liberty_debug_mode", 0).edit()
                .putString("mode", "EXIT_ALL_IPV4").commit();
        activity = AppHost.launch().get();
        until(() -> "Internet zablokován".equals(title()), 3000);
        assertTrue(shows("Spojení se nepodařilo, provoz je zablokovaný."));
        until(() -> "WireGuard: zablokováno: NOT_REGISTERED".equals(wireGuardLine()), 3000);

        ParcelFileDescriptor blocked = AppHost.service.get().tunDescriptor;
        // Activation must replace the blocked TUN exactly once, which shows as a rise of one in
        // the counter and a new descriptor.
        long replaced = VpnGlobalState.tunReplaced.get();
        typeCode();
        until(() -> VpnGlobalState.tunReplaced.get() == replaced + 1, 5000);
        assertNotSame(blocked, AppHost.service.get().tunDescriptor);
        until(() -> "Chráněno".equals(title()), 8000);
    }

    /** The watchdog's periodic step, as the heartbeat runs it. */
    static String watchdog() {
        // One watchdog step is run synchronously against the live service, and the state label it
        // leaves is returned.
        new VpnWorker(AppHost.service.get(), 5).invoke();
        return VpnGlobalState.stateLabel.get();
    }

    /** The watchdog's step pauses server mode, with the next retry due in the given seconds. */
    static void assertPausesFor(long delay) {
        assertEquals("čeká na server", watchdog());
        assertEquals(RetryState.WAITING, AppHost.service.get().handshakeBackoff.state);
        long left = AppHost.service.get().handshakeBackoff.nextRetryAtMs - SystemClock.elapsedRealtime();
        // The window allows up to one second already passed. For example, a delay of 60 gives
        // 59001 to 60000 ms.
        assertTrue(left + " ms before a retry", left > delay * 1000 - 1000 && left <= delay * 1000);
    }

    @Test
    public void noHandshakePausesAfter120SecondsTheRetryButtonTriesAgainAndPausesBackOff() {
        launchAndActivate();
        // With the server gone, no handshake can happen after the switch.
        server.stop();
        chooseServer();
        // The watchdog still reports running after 119 s, but after 121 s without a handshake it
        // pauses with a 60 s retry.
        later(119);
        assertEquals("běží", watchdog());
        later(2);
        assertPausesFor(60);
        until(() -> shows("Zkusit znovu"), 7000);
        assertEquals("Internet zablokován", title());
        assertTrue(shows("Server nedostupný – zkusím znovu za 1 min. Dokud se nepřipojíte, provoz vašich aplikací neodchází mimo VPN."));
        // The countdown may already have run a few seconds, so any value from 50 to 60 is
        // accepted.
        until(() -> wireGuardLine().matches("WireGuard: čeká na server · další pokus za (5\\d|60) s"), 3000);

        long replaced = VpnGlobalState.tunReplaced.get();
        AppHost.byText(activity, "Zkusit znovu").performClick();
        // Checked without a wait: the click replaces the TUN before performClick() returns.
        assertEquals(replaced + 1, VpnGlobalState.tunReplaced.get());
        until(() -> "Připojuji…".equals(title()), 2000);
        // Each further pause without a handshake waits longer, up to 600 s.
        for (long delay : new long[]{120, 300, 600, 600}) {
            later(121);
            assertPausesFor(delay);
            replaced = VpnGlobalState.tunReplaced.get();
            later(delay);
            assertEquals("běží", watchdog());
            assertEquals(replaced + 1, VpnGlobalState.tunReplaced.get());
        }
    }
}
