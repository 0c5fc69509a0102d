/*
 * Immutable holder of session settings that VpnHelpers.newSession fills from its arguments and
 * from SessionOptions.
 */
package app.vpn.tunnel;

import java.util.List;

public final class SessionConfig {

    public final app.vpn.tunnel.ThreatLevel modeId;

    public final java.lang.String focusId;

    public final java.lang.String limitId;

    @org.jetbrains.annotations.NotNull
    public final java.util.List lines;

    /**
     * May be null; it is taken from SessionOptions.jumpId.
     */
    @org.jetbrains.annotations.Nullable
    public final java.lang.Long jumpId;

    public final boolean warn;

    public SessionConfig(app.vpn.tunnel.ThreatLevel modeId, java.lang.String focusId, java.lang.String limitId,
            @org.jetbrains.annotations.NotNull
            java.util.List lines, @org.jetbrains.annotations.Nullable
            java.lang.Long jumpId, boolean warn) {
        super();
        this.modeId = modeId;
        this.focusId = focusId;
        this.limitId = limitId;
        // The list is stored as the given reference, so later changes to the caller's list show
        // through here.
        this.lines = lines;
        this.jumpId = jumpId;
        this.warn = warn;
    }
}
