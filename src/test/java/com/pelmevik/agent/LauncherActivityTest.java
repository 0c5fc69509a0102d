/*
 * Tests LauncherActivity under Robolectric while ShieldVpnService is not running. Each test
 * launches the screen through AppHost and reads the intents the app sends from the application's
 * started-service queue. It then checks the visible texts, the stored preferences, the dialogs and
 * the activities started for a result. Reading that queue competes with AppHost.run, which
 * delivers and removes the same intents. So any check of a service intent reads the queue before
 * any further run.
 */
package com.pelmevik.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import app.activation.PrivacyText;
import app.timer.ExitMode;
import app.timer.ModeChoice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's own jobs with the VPN service not running. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Kept from the last launch so a test can drive the lifecycle, as the battery test does with
     * pause and resume.
     */
    private ActivityController<LauncherActivity> controller;

    /**
     * The 100 ms run handles work the screen posted at start and hands any queued service intent
     * to AppHost.
     */
    private LauncherActivity launch() {
        controller = AppHost.launch();
        AppHost.run(100);
        return controller.get();
    }

    @After
    public void tearDown() {
        // Clears AppHost's static service field so a service made by run does not carry into the
        // next test.
        AppHost.stopService();
    }

    /**
     * Removes the intent it returns from the queue, and gives null when none is queued.
     */
    private static Intent nextServiceIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void startAsksConsentThenStartsTheVpnAndAsksForNotifications() {
        LauncherActivity activity = launch();
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult consent = screen.getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        // No consent has been given yet, so nothing may start the service.
        assertNull(nextServiceIntent());

        // A null prepare result means consent is already given. The RESULT_OK that follows leads
        // to VPN_START and the notification permission request.
        AppHost.grantConsent();
        screen.receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        Intent start = nextServiceIntent();
        assertEquals("com.pelmevik.agent.VPN_START", start.getAction());
        assertEquals("com.pelmevik.agent.vpn.ShieldVpnService", start.getComponent().getClassName());
        assertEquals("android.permission.POST_NOTIFICATIONS", screen.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void vpnOffShowsStartButtonWhichRunsTheConsentFlow() {
        LauncherActivity activity = launch();
        // Discards the consent request made at launch, so the next one read comes from the button.
        shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("VPN neběží", activity.titleView.getText().toString());
        assertEquals("VPN neběží.", activity.statusView.getText().toString());

        AppHost.byText(activity, "Spustit").performClick();
        // Without consent, the button asks for consent again with the same request code 1 instead
        // of starting the VPN.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        AppHost.grantConsent();
        AppHost.byText(activity, "Spustit").performClick();
        assertEquals("com.pelmevik.agent.VPN_START", nextServiceIntent().getAction());
    }

    @Test
    public void modeChoiceIsStoredSwitchesTheServiceAndAFailedStoreKeepsTheMode() {
        AppHost.grantConsent();
        // AppHost.launch is used directly, without a run, so VPN_START stays queued for the check
        // below.
        LauncherActivity activity = AppHost.launch().get();
        assertEquals("com.pelmevik.agent.VPN_START", nextServiceIntent().getAction());
        // Empties the queue so the later null check sees only what the two choices sent.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        View serverRow = activity.choiceViews.get(ExitMode.EXIT_ALL_IPV4).row;
        // Before activation, the server row is disabled and the screen says why.
        assertFalse(serverRow.isEnabled());
        assertTrue(AppHost.texts(activity).contains("Nejdřív aktivujte zařízení."));

        activity.choiceViews.get(ExitMode.LOCAL_ONLY).row.performClick();
        assertEquals("LOCAL_ONLY", activity.getSharedPreferences("liberty_debug_mode", Context.MODE_PRIVATE).getString("mode", null));
        assertEquals("com.pelmevik.agent.SWITCH_MODE", nextServiceIntent().getAction());
        assertEquals("Lokální ochrana, vybráno", activity.choiceViews.get(ExitMode.LOCAL_ONLY).row.getContentDescription().toString());

        // The server mode offered while the device is not activated cannot be stored.
        activity.onChoiceSelected(new ModeChoice(ExitMode.EXIT_ALL_IPV4, true, null));
        // A failed store leaves the stored mode at LOCAL_ONLY and sends no SWITCH_MODE.
        assertEquals("Volbu se nepodařilo uložit. Režim se nezměnil.", activity.messageView.getText().toString());
        assertEquals("LOCAL_ONLY", activity.getSharedPreferences("liberty_debug_mode", Context.MODE_PRIVATE).getString("mode", null));
        assertNull(nextServiceIntent());
    }

    @Test
    public void privacyDialogShowsWhatTheServerKnows() {
        LauncherActivity activity = launch();
        AppHost.byText(activity, "Co o tobě server ví").performClick();
        // The dialog is shown only after the looper has run.
        AppHost.run(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Co o tobě server ví", shadowOf(dialog).getTitle().toString());
        assertEquals(PrivacyText.message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(50);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsCardShowsItsRowsAndOpensTheSystemScreens() {
        LauncherActivity activity = launch();
        // Consent is not granted in this test, so the consent row reports it missing.
        assertTrue(AppHost.texts(activity).contains("Svolení k VPN: chybí ✗ – zavřete aplikaci, otevřete ji znovu a svolení potvrďte."));
        assertTrue(AppHost.texts(activity).contains("Vždy zapnutá VPN: aplikace to pozná, až ochrana poběží."));
        assertTrue(AppHost.texts(activity).contains("Zkontrolujte nastavení"));

        AppHost.byText(activity, "Nastavení VPN").performClick();
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        AppHost.byText(activity, "Oznámení").performClick();
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        assertEquals("com.pelmevik.agent", notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // Nothing on this phone can open the screen: the card says how to get there by hand.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on and no handler for the settings screen, the click falls back to
        // the hand-made directions.
        AppHost.byText(activity, "Otevřít nastavení aplikace").performClick();
        assertTrue(AppHost.texts(activity).contains("Nastavení se nepodařilo otevřít. Otevřete ho ručně v Nastavení telefonu."));
    }

    @Test
    public void checkWithTheVpnStoppedShowsTheYellowResultAtOnce() {
        LauncherActivity activity = launch();
        // Empties the queue so the final null belongs to the check button alone.
        nextServiceIntent();
        AppHost.byText(activity, "Zkontrolovat nastavení").performClick();
        assertTrue(AppHost.texts(activity).contains("Nastavení nejde celé ověřit."));
        assertTrue(AppHost.texts(activity).contains("VPN přes server teď neběží."));
        assertNull(nextServiceIntent());
    }

    @Test
    public void batteryCardHidesAndComesBackWhenOptimisationIsOnAgain() {
        Context context = RuntimeEnvironment.getApplication();
        PowerManager power = context.getSystemService(PowerManager.class);
        // Optimisation is ignored at launch, which lets the card be hidden with its button.
        shadowOf(power).setIgnoringBatteryOptimizations("com.pelmevik.agent", true);
        LauncherActivity activity = launch();
        View card = (View) AppHost.byText(activity, "Běh na pozadí").getParent();
        AppHost.byText(activity, "Hotovo, skrýt").performClick();
        assertEquals(View.GONE, card.getVisibility());

        shadowOf(power).setIgnoringBatteryOptimizations("com.pelmevik.agent", false);
        // Pause and resume make the screen read the battery state again, and the changed state
        // brings the card back with a warning.
        controller.pause().resume();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(AppHost.texts(activity).contains("Android znovu hlásí zapnuté omezení baterie. Zkontrolujte prosím nastavení."));
    }

    @Test
    public void statusLineAndVersionLabelShow() {
        LauncherActivity activity = launch();
        // run advances the main looper in 20 ms steps while sleeping in real time, so 2100 ms lets
        // scheduled updates of the status line run.
        AppHost.run(2100);
        assertTrue(AppHost.texts(activity).contains("WireGuard: neběží"));
        assertTrue(AppHost.texts(activity).contains("Verze 0.9.0-rc9 (10)"));
    }
}
