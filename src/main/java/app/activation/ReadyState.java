package app.activation;

import keys.WgKey;

/** A key exists and is ready. */
public final class ReadyState extends DeviceKeyStoreState {
    public final WgKey publicKey;

    public ReadyState(WgKey privateKeyHandle) {
        this.publicKey = privateKeyHandle;
    }

    @Override
    public final String toString() {
        // The constructor accepts a null handle, and a null handle makes this call throw.
        return "Ready(publicKey=" + this.publicKey.publicKeyString() + ")";
    }
}
