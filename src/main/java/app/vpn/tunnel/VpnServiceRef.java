package app.vpn.tunnel;

import com.pelmevik.agent.vpn.ShieldVpnService;

/**
 * Odkaz na instanci služby.
 */
public final class VpnServiceRef {

    /** svázaná instance služby */
    public final ShieldVpnService service;

    /**
     * The service is stored as given and cannot be replaced afterwards.
     */
    public VpnServiceRef(ShieldVpnService service) {
        this.service = service;
    }
}
