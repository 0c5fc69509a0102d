/*
 * Immutable holder of session settings that VpnHelpers.newSession fills from its arguments and
 * from SessionOptions.
 */
package app.vpn.tunnel;

import java.util.List;

public final class SessionConfig {

    public final app.vpn.tunnel.ThreatLevel level;

    public final java.lang.String summary;

    public final java.lang.String notChecked;

    @org.jetbrains.annotations.NotNull
    public final java.util.List details;

    /**
     * May be null; it is taken from SessionOptions.stateVersion.
     */
    @org.jetbrains.annotations.Nullable
    public final java.lang.Long stateVersion;

    public final boolean viaServer;

    public SessionConfig(app.vpn.tunnel.ThreatLevel level, java.lang.String summary, java.lang.String notChecked,
            @org.jetbrains.annotations.NotNull
            java.util.List details, @org.jetbrains.annotations.Nullable
            java.lang.Long stateVersion, boolean viaServer) {
        super();
        this.level = level;
        this.summary = summary;
        this.notChecked = notChecked;
        // The list is stored as the given reference, so later changes to the caller's list show
        // through here.
        this.details = details;
        this.stateVersion = stateVersion;
        this.viaServer = viaServer;
    }
}
