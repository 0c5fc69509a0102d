package app.timer;

import android.content.SharedPreferences;

import app.activation.CertificatePins;
import app.activation.DeviceKeyStoreState;
import app.activation.KeyFailure;
import app.activation.KeyFileStore;
import app.activation.ParseFailure;
import app.activation.PinnedPostClient;
import app.activation.RawBytes;
import app.activation.ReadyState;
import app.compat.LoadResult;
import keys.PrivateKeyHandle;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * A value read on demand, chosen by kind. Kind 1 (SharedPreferences): the stored exit mode's
 * name, or null. Kind 2 (Context): the client for the activation server. Kind 3 (KeyFileStore):
 * the device public key, or null when the key cannot be read.
 */
public final class VpnAction implements Function0 {
    public final int kind;
    public final Object target;

    public VpnAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                return ((SharedPreferences) this.target).getString("mode", null);
            case 2: {
                // The server is a setting: activation.host, activation.port (443 when unset) and
                // activation.pins (comma-separated; the built-in pins when unset). Without a host
                // no client can be made, and the request counts as a network failure.
                String host = System.getProperty("activation.host");
                if (host == null) {
                    throw new IllegalStateException("activation.host is not set");
                }
                String pins = System.getProperty("activation.pins");
                return new PinnedPostClient(host, Integer.getInteger("activation.port", CertificatePins.port),
                        pins == null ? CertificatePins.pins : StringsKt.split(pins, new char[]{','}, false, 0));
            }
            default: {
                KeyFileStore store = (KeyFileStore) this.target;
                synchronized (KeyFileStore.LOCK) {
                    LoadResult loaded = store.loadEncrypted();
                    // A phone that never had a key gets one on first use. A key that was lost is
                    // replaced only when the user asks for a new one.
                    if (loaded instanceof ParseFailure && ((ParseFailure) loaded).reason == KeyFailure.NO_KEY) {
                        DeviceKeyStoreState state = store.storeKey();
                        return state instanceof ReadyState ? ((ReadyState) state).key.publicKeyString() : null;
                    }
                    if (!(loaded instanceof RawBytes)) {
                        return null;
                    }
                    byte[] key = ((RawBytes) loaded).bytes;
                    try {
                        return new PrivateKeyHandle(key).publicKeyString();
                    } finally {
                        ArraysKt.fill(key, (byte) 0, 0, key.length);
                    }
                }
            }
        }
    }
}
