/*
 * Value object holding the settings a TUN is built from: session, addresses, routes, DNS servers,
 * MTU and the applications listed as disallowed, plus two flags. equals, hashCode and toString
 * cover every field. Two configs are equal only when each list matches element by element and
 * every scalar matches.
 */
package app.vpn.tunnel;

import java.util.List;
import java.util.Objects;

public final class TunConfig {

    public final String session;
    public final List addresses;
    public final List routes;
    public final List dnsServers;
    public final int mtu;
    public final List disallowedApplications;
    public final boolean allowFamilyV6;
    public final boolean allowBypass;

    /**
     * The constructor sets allowFamilyV6 and allowBypass to false, so every instance made through
     * it has both flags off.
     */
    public TunConfig(String session, List addresses, List routes, List dnsServers, int mtu, List disallowedApplications) {
        this.session = session;
        this.addresses = addresses;
        this.routes = routes;
        this.dnsServers = dnsServers;
        this.mtu = mtu;
        this.disallowedApplications = disallowedApplications;
        this.allowFamilyV6 = false;
        this.allowBypass = false;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunConfig)) {
            return false;
        }
        TunConfig tunConfig = (TunConfig) other;
        return Objects.equals(this.session, tunConfig.session) && Objects.equals(this.addresses, tunConfig.addresses) && Objects.equals(this.routes, tunConfig.routes) && Objects.equals(this.dnsServers, tunConfig.dnsServers) && this.mtu == tunConfig.mtu && Objects.equals(this.disallowedApplications, tunConfig.disallowedApplications) && this.allowFamilyV6 == tunConfig.allowFamilyV6 && this.allowBypass == tunConfig.allowBypass;
    }

    @Override
    public final int hashCode() {
        // session and every list are dereferenced directly, so all of them must be non-null to
        // hash. equals, by contrast, compares them with Objects.equals.
        return Boolean.hashCode(this.allowBypass) + ((Boolean.hashCode(this.allowFamilyV6) + ((this.disallowedApplications.hashCode() + ((Integer.hashCode(this.mtu) + ((this.dnsServers.hashCode() + ((this.routes.hashCode() + ((this.addresses.hashCode() + (this.session.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "TunConfig(session=" + this.session + ", addresses=" + this.addresses + ", routes=" + this.routes + ", dnsServers=" + this.dnsServers + ", mtu=" + this.mtu + ", disallowedApplications=" + this.disallowedApplications + ", allowFamilyV6=" + this.allowFamilyV6 + ", allowBypass=" + this.allowBypass + ")";
    }
}
