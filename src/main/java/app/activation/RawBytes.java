/*
 * TunnelHelpers subtype holding a byte array, stored by reference as given.
 */
package app.activation;

import app.compat.TunnelHelpers;

public final class RawBytes extends TunnelHelpers {
    public final byte[] bytes;

    public RawBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
