package app.vpn.tunnel;

import java.util.List;

/**
 * What ShieldVpnService.snapshot saw at one moment: the underlying networks, the VPN session and
 * its counters, the lockdown setting and the user's profiles. ProtectionCheck compares two of them.
 */
public final class SessionOptions {
    /** Null when the networks could not be read. */
    public final List<NetworkState> networks;
    public final long sessionId;
    /** The VPN runs through the server. */
    public final boolean active;
    /** A registration is stored. */
    public final boolean configured;
    public final KillSwitchMode lockdown;
    /** Bytes sent through the tunnel, null without a tunnel status. */
    public final Long txBytes;
    /** Last handshake in epoch seconds, null when none is known. */
    public final Long lastHandshakeSec;
    /** Null when the profiles could not be counted. */
    public final Integer profileCount;
    /** The state generation the snapshot belongs to. */
    public final Long stateVersion;
    /** Whether the snapshot was taken while running through the server. */
    public final boolean viaServer;

    public SessionOptions(List<NetworkState> networks, long sessionId, boolean active, boolean configured, KillSwitchMode lockdown,
            Long txBytes, Long lastHandshakeSec, Integer profileCount, Long stateVersion, boolean viaServer) {
        this.networks = networks;
        this.sessionId = sessionId;
        this.active = active;
        this.configured = configured;
        this.lockdown = lockdown;
        this.txBytes = txBytes;
        this.lastHandshakeSec = lastHandshakeSec;
        this.profileCount = profileCount;
        this.stateVersion = stateVersion;
        this.viaServer = viaServer;
    }
}
