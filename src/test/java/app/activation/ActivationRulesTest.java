/*
 * Checks below the screen the pieces the activation jobs rest on: how DeviceApi turns server
 * answers and HTTP errors into result states and messages, and how certificate pins are matched.
 * It also covers how TunnelConfigFile stores pending and finished registrations, which device
 * fields are sent, and how the device public key is derived and kept. setUp reuses
 * ActivationJobsTest.freshPhoneAndServer with two tries before a wait, and it takes the api from a
 * freshly built registry so that calls go to that server.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import keys.PrivateKeyHandle;
import app.timer.KeyPairSource;
import app.timer.VpnAction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.ActivationServer;
import stubs.KeystoreProvider;

/** The rules the activation jobs rest on: server answers, the registration file, pins, device info. */
@RunWith(RobolectricTestRunner.class)
public class ActivationRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivationServer server;
    private DeviceApi api;

    @Before
    public void setUp() throws Exception {
        server = ActivationJobsTest.freshPhoneAndServer(2);
        api = KeyFiles.INSTANCE.getRegistry(app).api;
    }

    @After
    public void tearDown() {
        ActivationJobsTest.stop(server);
    }

    private static String newKey() {
        // A fresh random key on each call, so each use stands for another device.
        return PrivateKeyHandle.generate().publicKeyString();
    }

    @Test
    public void serverAnswersMapToResultsEachWithItsOwnMessage() throws Exception {
        String key = newKey();
        ConfigResult registered = (ConfigResult) api.registerDevice("KOD-1", key, "T1");
        assertEquals(1, registered.config.deviceId);
        assertEquals("10.66.0.2", registered.config.address);
        // The tunnel port comes from the server's UDP socket.
        assertEquals(server.udp.getLocalPort(), registered.config.port);
        assertEquals(server.nodePublicKey, registered.config.nodePublicKey);
        // A repeated request with the same token and key gets the same device back.
        assertEquals(1, ((ConfigResult) api.registerDevice("KOD-1", key, "T1")).config.deviceId);
        // The same token with another key is a key change, and the same key under a new token is
        // already registered; a new token with a new key finds KOD-1 spent.
        assertSame(ErrorType.KEY_CHANGED, api.registerDevice("KOD-1", newKey(), "T1"));
        assertSame(ErrorType.DEVICE_ALREADY_REGISTERED, api.registerDevice("KOD-1", key, "T2"));
        assertSame(ErrorType.CODE_USED, api.registerDevice("KOD-1", newKey(), "T3"));
        assertSame(ErrorType.CODE_INVALID, api.registerDevice("KOD-X", newKey(), "T4"));
        assertSame(ErrorType.CODE_INVALID, api.registerDevice("KOD-X", newKey(), "T4"));
        // The third try with a bad code is past the two allowed, so it comes back as a wait of 60
        // s instead of CODE_INVALID.
        BaseState tooMany = api.registerDevice("KOD-X", newKey(), "T4");
        assertEquals("Příliš mnoho pokusů. Zkuste to znovu za 60 s.", ActivationMessages.messageFor(tooMany));
        // Deleting by token T1 removes device 1 and answers DELETED.
        assertSame(ErrorType.DELETED, api.deleteDevice("T1"));

        // A response built directly from a status, a wait value and a body: 503 with 30 shows the
        // 30 seconds, while 429 with 90000 is not shown as a number and becomes a plain later.
        BaseState busy = DeviceApi.toErrorResult(new HttpResponse(503, "30", new byte[0]));
        assertEquals("Server je dočasně nedostupný. Zkuste to znovu za 30 s.", ActivationMessages.messageFor(busy));
        BaseState longWait = DeviceApi.toErrorResult(new HttpResponse(429, "90000", new byte[0]));
        assertEquals("Příliš mnoho pokusů. Zkuste to znovu za chvíli.", ActivationMessages.messageFor(longWait));
        // A key_in_use body with an extra field becomes an EmptyError, and invalid_input maps to
        // UNSUPPORTED_VERSION.
        assertTrue(DeviceApi.toErrorResult(new HttpResponse(409, null, "{\"error\":\"key_in_use\",\"x\":\"y\"}".getBytes())) instanceof EmptyError);
        assertSame(ErrorType.UNSUPPORTED_VERSION, DeviceApi.toErrorResult(new HttpResponse(400, null, "{\"error\":\"invalid_input\"}".getBytes())));

        // With the server stopped but its host still set, the refused connection reports
        // REGISTRATION_CLOSED; only with no host does the same call give NETWORK_ERROR.
        server.stop();
        BaseState refused = api.registerDevice("KOD-1", key, "T5");
        assertSame(ErrorType.REGISTRATION_CLOSED, refused);
        System.clearProperty("activation.host");
        BaseState unreachable = api.registerDevice("KOD-1", key, "T5");
        assertSame(ErrorType.NETWORK_ERROR, unreachable);
        // Six states give six different texts, so no two of these failures share a message.
        Set<String> messages = new HashSet<>();
        for (BaseState state : List.of(ErrorType.CODE_EMPTY, ErrorType.CODE_INVALID, tooMany, refused, unreachable, ErrorType.PIN_MISMATCH)) {
            messages.add(ActivationMessages.messageFor(state));
        }
        assertEquals(6, messages.size());
    }

    @Test
    public void theServersKeyMustMatchAPin() throws Exception {
        // A random 32-byte key in Base64 has the shape of a SHA-256 pin but matches nothing the
        // server presents.
        System.setProperty("activation.pins", "sha256/" + PrivateKeyHandle.generate().publicKeyString());
        BaseState refused = api.registerDevice("KOD-1", newKey(), "T1");
        assertSame(ErrorType.PIN_MISMATCH, refused);
        assertTrue(ActivationMessages.messageFor(refused).startsWith("Server se neprokázal správně"));
        // Pins are comma separated, and one matching pin is enough.
        System.setProperty("activation.pins", "sha256/" + PrivateKeyHandle.generate().publicKeyString() + "," + server.pin);
        assertTrue(api.registerDevice("KOD-1", newKey(), "T1") instanceof ConfigResult);
        // The built-in pins are well formed, so they survive their own check.
        assertEquals(2, CertificatePins.pins.size());
        // The pattern takes the server's pin exactly but rejects it with one extra character, and
        // a four-character hash fails isValidHash.
        assertTrue(CertificatePin.PIN_PATTERN.matches(server.pin));
        assertTrue(!CertificatePin.PIN_PATTERN.matches(server.pin + "A") && !CertificatePin.isValidHash("AAAA"));
    }

    @Test
    public void registrationFileIsPendingRegisteredOrUnreadable() throws Exception {
        // Its own file and key alias, so this test never touches the app's registration.
        File file = new File(app.getNoBackupFilesDir(), "test_registration.bin");
        TunnelConfigFile store = new TunnelConfigFile(file, new KeystoreKey("test_token"));
        String key = newKey();
        assertSame(InstanceHolder.notRegistered, store.load());

        // A null config saves a pending registration holding the key and the elapsed time the
        // request was sent, 5000 here.
        assertSame(SaveResult.SAVED, store.save(null, key, "TOKEN-1", 5000L));
        NamedTimestamp pending = (NamedTimestamp) store.load();
        assertEquals(key, pending.devicePublicKey);
        assertEquals(5000L, pending.sentElapsed);
        assertEquals("TOKEN-1", store.readToken());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The token reads back through readToken but is not in the file as plain text.
        assertTrue(text.startsWith("v=1\nstate=pending\n") && !text.contains("TOKEN-1"));

        DeviceConfig config = new DeviceConfig(7, "10.66.0.8", 24, server.nodePublicKey, 51820, List.of("10.66.0.1"), 1420, 25);
        assertSame(SaveResult.SAVED, store.save(config, key, "TOKEN-1", 0L));
        // A finished registration loads as a pair of the config and the device key.
        KeyPairSource registered = ((ResultFailure) store.load()).registration;
        assertEquals(7L, ((DeviceConfig) registered.first).deviceId);
        assertEquals(key, registered.second);

        // A second version line appended to otherwise valid text makes the whole file unreadable
        // rather than partly read.
        Files.write(file.toPath(), (text + "v=1\n").getBytes(StandardCharsets.UTF_8));
        assertSame(PairHolder.unreadable, store.load());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // With the text restored but the keystore alias gone, the file is unreadable too and the
        // token can no longer be read.
        KeystoreProvider.KEYS.remove("test_token");
        assertSame(PairHolder.unreadable, store.load());
        assertNull(store.readToken());
        // reset turns an unreadable file back into not registered.
        assertSame(SaveResult.SAVED, store.reset());
        assertSame(InstanceHolder.notRegistered, store.load());
    }

    @Test
    public void deviceInfoSendsOnlyTheFieldsThatPassTheirChecks() throws Exception {
        ShadowBuild.setManufacturer("Google");
        // The angle brackets make the model fail its check, so it is missing from the JSON below
        // while the other fields are sent.
        ShadowBuild.setModel("Pixel <8>");
        ShadowBuild.setVersionRelease("15");
        // A bad code is enough here, since the test only reads the device info the server received
        // with the request.
        api.registerDevice("KOD-X", newKey(), "T1");
        assertEquals("{\"manufacturer\":\"Google\",\"android_release\":\"15\",\"android_sdk\":35,\"app_version_code\":10}", server.lastDeviceInfo);

        // The first name passes unchanged; a leading space, a non-ASCII letter, 17 characters
        // against a limit of 16, and an empty name each give null.
        assertEquals("Pixel 8 Pro (2023)", IdentifierChecker.validateName("Pixel 8 Pro (2023)", 64));
        assertNull(IdentifierChecker.validateName(" Pixel", 64));
        assertNull(IdentifierChecker.validateName("Pixel\u00e9", 64));
        assertNull(IdentifierChecker.validateName("x".repeat(17), 16));
        assertNull(IdentifierChecker.validateName("", 16));
    }

    @Test
    public void devicePublicKeyIsTheX25519KeyOfTheStoredPrivateKey() throws Exception {
        // RFC 7748, 6.1: Alice's private key and public key.
        PrivateKeyHandle alice = PrivateKeyHandle.parse("dwfdEzIKpN08UxAdMmUyMz8GB5lxoQdroFr5aF10XLh=");
        // Checks publicKeyString against a known key pair before it is used on the stored key.
        assertEquals("hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=", alice.publicKeyString());
        KeyFileStore keys = KeyFiles.INSTANCE.getDeviceKey(app);
        // The first call creates and stores the device key and returns its public key.
        String publicKey = (String) new VpnAction(3, keys).invoke();
        // A second action returns the same key, so the stored key is reused, not replaced.
        assertEquals(publicKey, new VpnAction(3, keys).invoke());
        // The key has been written to markWriter's target file.
        assertTrue(keys.markWriter.target.isFile());
        keys.file.delete();
        // With the key file deleted the action returns null instead of making a new key.
        assertNull(new VpnAction(3, keys).invoke());
    }
}
