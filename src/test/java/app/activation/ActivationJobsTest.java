/*
 * Drives the launcher screen under Robolectric through the activation card: typing codes, pressing
 * buttons, confirming dialogs and reading back the texts the screen shows. Each test starts from
 * freshPhoneAndServer, which swaps in an in-memory key store provider and drops the cached key
 * stores. Each test ends with stop, so no keys, system properties or server carry over to the next
 * test. Work started by a click runs on ActivationUi.executor and
 * LauncherActivity.backgroundExecutor and posts its results to the main looper, so every action is
 * followed by settle before anything is asserted.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pelmevik.agent.AppHost;
import com.pelmevik.agent.LauncherActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ActivationServer;
import stubs.KeystoreProvider;

/** The activation card, run from the screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {
    /**
     * Exact screen texts for the two activation states; shows compares whole strings, so any
     * change of wording in the app must be copied here.
     */
    static final String NOT_ACTIVATED = "Zařízení není aktivované. Chráníme vás jen lokálně – provoz nejde přes server. Pro VPN přes server zadejte aktivační kód.";
    static final String ACTIVATED = "Zařízení je aktivované ✓ Teď můžete zapnout VPN přes server.";
    private ActivationServer server;
    private LauncherActivity activity;

    /** A fresh phone: an empty key store, no cached key files, and the setting pointed at a new server. */
    static ActivationServer freshPhoneAndServer(int triesBeforeWait) throws Exception {
        // The AndroidKeyStore provider is replaced so that key aliases live in
        // KeystoreProvider.KEYS, which is cleared here and from which a test can remove an alias
        // to simulate a lost key.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeystoreProvider());
        KeystoreProvider.KEYS.clear();
        // Nulling the cached stores makes KeyFiles build them again against the new provider
        // instead of reusing keys from an earlier test.
        KeyFiles.deviceKeyStore = null;
        KeyFiles.registrationStore = null;
        // KOD-1 is the only code the server knows; triesBeforeWait is how many tries it answers
        // before it asks for a wait, so with 2 the third bad code is rate limited.
        ActivationServer server = new ActivationServer(Map.of("KOD-1", 1), triesBeforeWait);
        server.useInApp();
        return server;
    }

    static void stop(ActivationServer server) {
        server.stop();
        // Clears the properties a test may have set or removed, so that change cannot reach the
        // next test.
        System.clearProperty("activation.host");
        System.clearProperty("activation.port");
        System.clearProperty("activation.pins");
    }

    @Before
    public void setUp() throws Exception {
        server = freshPhoneAndServer(3);
    }

    @After
    public void tearDown() {
        stop(server);
        // Stops any service the screen started, so it does not outlive the test.
        AppHost.stopService();
    }

    /** Waits for the activation thread and the screen's worker, then runs what they posted. */
    private static void settle() throws Exception {
        // Three rounds are needed because a result posted to the main looper can hand new work
        // back to an executor, whose result is posted again; a single round would leave that
        // second step unrun.
        for (int i = 0; i < 3; i++) {
            // Blocking on an empty task submitted now waits for the work queued before it on that
            // executor.
            ActivationUi.executor.submit(() -> { }).get();
            LauncherActivity.backgroundExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle();
    }

    private void activate(String code) throws Exception {
        ((EditText) AppHost.byText(activity, "Aktivační kód")).setText(code);
        AppHost.byText(activity, "Aktivovat").performClick();
        settle();
    }

    private void confirm(String dialogTitle) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title is checked first so that the positive button pressed belongs to the expected
        // dialog and not to an earlier one.
        assertEquals(dialogTitle, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private boolean shows(String text) {
        return AppHost.texts(activity).contains(text);
    }

    @Test
    public void activateWithACodeShowsTheDeviceNumber() throws Exception {
        open();
        assertTrue(shows(NOT_ACTIVATED));
        // A code of only spaces counts as empty, so the screen asks for a code instead of sending
        // it.
        activate("  ");
        assertTrue(shows("Aktivace se nepovedla: Zadejte aktivační kód."));
        activate("KOD-X");
        assertTrue(shows("Aktivace se nepovedla: Kód neplatí. Zkontrolujte, že jste ho opsali přesně, a zkuste to znovu."));
        activate("KOD-1");
        // The full list of texts is passed as the failure message, so a failure shows what the
        // screen displayed instead.
        assertTrue(AppHost.texts(activity).toString(), shows(ACTIVATED));
        assertTrue(shows("Zařízení č. 1"));
        assertFalse(shows("Aktivovat"));
    }

    @Test
    public void newKeyIsOfferedAfterTheKeyIsLostAndThenActivates() throws Exception {
        open();
        // Removing the alias after the screen has opened leaves the app without a usable key,
        // which activation must report rather than try to register with.
        KeystoreProvider.KEYS.remove("liberty_wg_device_key_v1");
        activate("KOD-1");
        assertTrue(shows("Aktivace se nepovedla: Telefon nemá použitelný klíč zařízení. Klepněte na Vytvořit nový klíč a pak aktivujte znovu."));
        AppHost.byText(activity, "Vytvořit nový klíč").performClick();
        settle();
        // Creating the key clears both the offer and the earlier failure message.
        assertFalse(shows("Vytvořit nový klíč"));
        assertFalse(AppHost.texts(activity).toString().contains("Aktivace se nepovedla"));
        // KOD-1 still works after the failed try and yields device 1.
        activate("KOD-1");
        assertTrue(shows("Zařízení č. 1"));
    }

    @Test
    public void serverButtonSelectsServerModeWhereCancelIsRefusedAndOtherwiseDeletes() throws Exception {
        open();
        // No mode is stored before the user picks one.
        assertNull(activity.getSharedPreferences("liberty_debug_mode", 0).getString("mode", null));
        activate("KOD-1");
        AppHost.byText(activity, "Zapnout VPN přes server").performClick();
        settle();
        assertEquals("EXIT_ALL_IPV4", activity.getSharedPreferences("liberty_debug_mode", 0).getString("mode", null));
        // The state of the cancel button is asserted only after the main looper has run two
        // seconds of delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View cancel = AppHost.byText(activity, "Zrušit aktivaci");
        assertFalse(cancel.isEnabled());
        assertTrue(shows("Před zrušením aktivace přepněte ochranu na „Lokální ochrana“."));

        // The mode is written straight into the preferences, and the looper is advanced again, to
        // show that the screen notices a mode change it did not make itself.
        activity.getSharedPreferences("liberty_debug_mode", 0).edit().putString("mode", "LOCAL_ONLY").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        confirm("Zrušit aktivaci?");
        assertTrue(shows(NOT_ACTIVATED));
        // The registration file itself is back to not registered, not only the screen.
        assertSame(InstanceHolder.notRegistered, KeyFiles.registrationStore.store.load());
        // The server no longer holds the device, so its key may register again.
        activate("KOD-1");
        // The code stays used after the device is deleted, so activating again needs a new code.
        assertTrue(shows("Aktivace se nepovedla: Kód už byl použit. Požádejte o nový kód toho, kdo vám ho dal."));
    }

    @Test
    public void forgetClearsAnUnreadableActivation() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "wg_registration.bin");
        // Only a header and a state with none of a registration's fields, so the stored activation
        // cannot be read.
        Files.write(file.toPath(), "v=1\nstate=registered\n".getBytes());
        open();
        assertTrue(shows("Aktivaci v telefonu nelze načíst. Obraťte se na toho, kdo vám dal aktivační kód."));
        AppHost.byText(activity, "Zapomenout aktivaci v telefonu").performClick();
        confirm("Zapomenout aktivaci v telefonu?");
        assertTrue(shows(NOT_ACTIVATED));
        // Forgetting removes the file itself, not only the state shown.
        assertFalse(file.exists());
    }
}
