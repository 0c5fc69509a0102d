/*
 * Builds the launcher, permission and dashboard activities under Robolectric and checks that each
 * asks for the VPN service and then shows what it does. A screen queues a service start,
 * startAsked() pops that intent and runs it against a newly built service, and the test then
 * checks the service state and the texts on screen. find() and text() search the view tree for a
 * TextView whose text is exactly the one wanted. Before and after each test the same static
 * switches are reset and any service still running is ended.
 */
package app.vpn;

import static app.vpn.ServiceJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelmevik.agent.LauncherActivity;
import com.pelmevik.agent.RuntimeDashboardActivity;
import com.pelmevik.agent.VpnPermissionActivity;
import com.pelmevik.agent.vpn.ShieldVpnService;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.tunnel.ServiceState;
import app.vpn.tunnel.SessionConfig;
import app.vpn.tunnel.ThreatLevel;
import app.vpn.tunnel.VpnGlobalState;
import stubs.TunDevice;

/** The screens that start the service and show what it does. */
@RunWith(RobolectricTestRunner.class)
public class VpnScreensTest {
    /**
     * Set by the tests that start the service, so stop() can end it.
     */
    ShieldVpnService service;

    @Before
    public void agree() {
        // A null prepare result means consent was already given; a non-null one makes the screens
        // ask first.
        ShadowVpnService.setPrepareResult(null);
        TunDevice.Protect.alwaysOn = false;
        TunDevice.Protect.lockdown = false;
    }

    @After
    public void stop() {
        if (service != null && service.state != ServiceState.STOPPED) {
            service.restarter.restart();
        }
    }

    /** The next service start the app asked for, run as Android would run it. */
    static ShieldVpnService startAsked(String action) {
        // Pops the oldest queued service start and fails unless its action is the expected one,
        // then runs it with start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(action, intent.getAction());
        return Robolectric.buildService(ShieldVpnService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Depth-first and pre-order: the view itself is checked before its children, in child order.
     * The first match wins, and null means none was found.
     */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View text(Activity activity, String text) {
        // The decor view is the root of the whole window, so any view shown by the activity is
        // searched.
        return find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    @Test
    public void theLauncherShowsLocalProtectionItsLockdownAndTheServicesCheck() throws Exception {
        // Set before the launch so the service reports lockdown on from its first state.
        TunDevice.Protect.alwaysOn = true;
        TunDevice.Protect.lockdown = true;
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        service = startAsked("com.pelmevik.agent.VPN_START");
        assertEquals(ServiceState.RUNNING, service.state);
        // Two virtual seconds let the screen pick up the state the service published.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Lokální ochrana", activity.titleView.getText().toString());
        assertTrue(activity.lockdownView.getText().toString().startsWith("Blokování bez VPN: zapnuto."));

        // Cleared so the wait below can only end on the verdict from this click.
        VpnGlobalState.lastCheck.set(null);
        ((Button) text(activity, "Zkontrolovat nastavení")).performClick();
        Intent check = shadowOf(activity).getNextStartedService();
        // Other service starts may be queued ahead of the check, such as the VPN start already
        // consumed, so the loop skips them until the check action is found.
        while (!"com.pelmevik.agent.CHECK_PROTECTION".equals(check.getAction())) {
            check = shadowOf(activity).getNextStartedService();
        }
        service.onStartCommand(check, 0, 2);
        waitFor(() -> VpnGlobalState.lastCheck.get() != null, 4000);
        SessionConfig verdict = VpnGlobalState.lastCheck.get();
        // With always-on and lockdown on, this verdict is YELLOW, and its notChecked text says the
        // server VPN is not running.
        assertEquals(ThreatLevel.YELLOW, verdict.level);
        assertEquals("VPN přes server teď neběží.", verdict.notChecked);
        waitFor(() -> text(activity, verdict.summary) != null, 3000);
    }

    @Test
    public void thePermissionScreenAsksThenStartsTheVpnAndCloses() {
        // With a consent intent pending, the screen must launch it for a result and start no
        // service yet.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        VpnPermissionActivity activity = Robolectric.buildActivity(VpnPermissionActivity.class).setup().get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Consent is cleared before the result arrives, so the start that follows finds the VPN
        // already prepared.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        service = startAsked("com.pelmevik.agent.VPN_START");
        assertEquals(ServiceState.RUNNING, service.state);
    }

    @Test
    public void theDashboardClosesAndAGrantedResultStartsTheVpn() {
        RuntimeDashboardActivity activity = Robolectric.buildActivity(RuntimeDashboardActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Request code 2001 with RESULT_CANCELED starts nothing; only RESULT_OK leads to
        // VPN_START.
        activity.onActivityResult(2001, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        activity.onActivityResult(2001, Activity.RESULT_OK, null);
        service = startAsked("com.pelmevik.agent.VPN_START");
        assertEquals(ServiceState.RUNNING, service.state);
    }
}
