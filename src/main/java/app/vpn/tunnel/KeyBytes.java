/*
 * Value wrapper for a byte array whose equals and hashCode compare contents, so two instances
 * holding the same bytes match as map or set keys.
 */
package app.vpn.tunnel;

import kotlin.collections.ArraysKt;

import java.util.Arrays;

public final class KeyBytes {
    public final byte[] bytes;

    public KeyBytes(byte[] source) {
        // Copying keeps later writes to the caller's array from changing this key or its hash.
        byte[] copy = Arrays.copyOf(source, source.length);
        this.bytes = copy;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof KeyBytes) && Arrays.equals(((KeyBytes) other).bytes, this.bytes);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public final String toString() {
        byte[] value = this.bytes;
        // 16 bytes are joined with ":", anything else with ".".
        return ArraysKt.joinToString(value, value.length == 16 ? ":" : ".", "", "", -1, "...", VpnErrorHandler.BYTE_TO_STRING);
    }
}
