/*
 * Wraps a ready device key handle; toString shows the handle's public key string instead of the
 * handle itself.
 */
package app.activation;

import keys.PrivateKeyHandle;

/** A key exists and is ready. */
public final class ReadyState extends DeviceKeyStoreState {
    public final PrivateKeyHandle key;

    public ReadyState(PrivateKeyHandle key) {
        this.key = key;
    }

    @Override
    public final String toString() {
        return "Ready(publicKey=" + this.key.publicKeyString() + ")";
    }
}
