/*
 * Address plus prefix length, used by configureBuilder for both TUN addresses and routes; there,
 * the address bytes must be 4 or 16 long.
 */
package app.vpn.tunnel;

import java.util.Arrays;

/**
 * Address + prefix length.
 */
public final class TunPrefix {

    public final app.vpn.tunnel.KeyBytes address;

    public final int prefixLength;

    public TunPrefix(@org.jetbrains.annotations.NotNull
    app.vpn.tunnel.KeyBytes address, int prefixLength) {
        super();
        this.address = address;
        this.prefixLength = prefixLength;
    }

    @java.lang.Override
    public final boolean equals(@org.jetbrains.annotations.Nullable
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunPrefix)) {
            return false;
        }
        TunPrefix prefix = (TunPrefix) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(address, prefix.address)) {
            return false;
        }
        return prefixLength == prefix.prefixLength;
    }

    @java.lang.Override
    public final int hashCode() {
        // Hashes the address by its byte contents, so two prefixes of the same length whose
        // addresses hold equal bytes get the same hash even when their KeyBytes objects differ.
        int result = Arrays.hashCode(address.bytes) * 31;
        return Integer.hashCode(prefixLength) + result;
    }

    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public final java.lang.String toString() {
        return "TunPrefix(address=" + address + ", prefixLength=" + prefixLength + ")";
    }
}
