/*
 * Immutable snapshot keyed by a long id. It holds two flags, the RouteStatus that
 * VpnHelpers.routeStatus produces, and a nullable private DNS name, with value equality over all
 * five fields.
 */
package app.vpn.tunnel;

public final class NetworkState {

    public final long id;

    public final boolean ipv4Default;

    /**
     * Compared by identity in equals, which is exact for enum constants.
     */
    @org.jetbrains.annotations.NotNull
    public final app.vpn.tunnel.RouteStatus ipv6;

    public final boolean dnsMatches;

    /**
     * May be null; hashCode counts null as 0.
     */
    @org.jetbrains.annotations.Nullable
    public final java.lang.String privateDnsName;

    public NetworkState(long id, boolean ipv4Default, @org.jetbrains.annotations.NotNull
    app.vpn.tunnel.RouteStatus ipv6, boolean dnsMatches, @org.jetbrains.annotations.Nullable
    java.lang.String privateDnsName) {
        super();
        this.id = id;
        this.ipv4Default = ipv4Default;
        this.ipv6 = ipv6;
        this.dnsMatches = dnsMatches;
        this.privateDnsName = privateDnsName;
    }

    @java.lang.Override
    public final boolean equals(@org.jetbrains.annotations.Nullable
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetworkState)) {
            return false;
        }
        NetworkState state = (NetworkState) other;
        if (id != state.id) {
            return false;
        }
        if (ipv4Default != state.ipv4Default) {
            return false;
        }
        if (ipv6 != state.ipv6) {
            return false;
        }
        if (dnsMatches != state.dnsMatches) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(privateDnsName, state.privateDnsName)) {
            return false;
        }
        return true;
    }

    @java.lang.Override
    public final int hashCode() {
        // Example: id 5 with both flags false starts as Long.hashCode(5) * 31 = 155, then becomes
        // (1237 + 155) * 31 = 43152 before the RouteStatus hash is added.
        int result = Long.hashCode(id) * 31;
        result = (Boolean.hashCode(ipv4Default) + result) * 31;
        result = (ipv6.hashCode() + result) * 31;
        result = (Boolean.hashCode(dnsMatches) + result) * 31;
        return result + (privateDnsName == null ? 0 : privateDnsName.hashCode());
    }

    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public final java.lang.String toString() {
        // Prints as Network(...) rather than the class name, which matters when searching logs.
        return "Network(id=" + id + ", ipv4Default=" + ipv4Default + ", ipv6=" + ipv6 + ", dnsMatches=" + dnsMatches
                + ", privateDnsName=" + privateDnsName + ")";
    }
}
