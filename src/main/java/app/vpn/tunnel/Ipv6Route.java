/*
 * Two-flag summary of one IPv6 route, built by VpnHelpers.routeStatus on API 33 and up.
 */
package app.vpn.tunnel;

public final class Ipv6Route {

    /**
     * True when the route's prefix length is 0.
     */
    public final boolean isDefault;

    /**
     * True when the route type is RTN_UNREACHABLE.
     */
    public final boolean unreachable;

    public Ipv6Route(boolean isDefault, boolean unreachable) {
        super();
        this.isDefault = isDefault;
        this.unreachable = unreachable;
    }

    @java.lang.Override
    public final boolean equals(@org.jetbrains.annotations.Nullable
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Ipv6Route)) {
            return false;
        }
        Ipv6Route route = (Ipv6Route) other;
        if (isDefault != route.isDefault) {
            return false;
        }
        return unreachable == route.unreachable;
    }

    @java.lang.Override
    public final int hashCode() {
        // Example: Boolean.hashCode gives 1231 for true and 1237 for false, so (true, false)
        // hashes to 1231 * 31 + 1237 = 39398.
        int result = Boolean.hashCode(isDefault) * 31;
        return Boolean.hashCode(unreachable) + result;
    }

    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public final java.lang.String toString() {
        return "Ipv6Route(isDefault=" + isDefault + ", unreachable=" + unreachable + ")";
    }
}
