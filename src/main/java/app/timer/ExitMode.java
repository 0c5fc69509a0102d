package app.timer;

/**
 * Where the protected traffic goes: handled in the phone (LOCAL_ONLY) or through the WireGuard
 * tunnel to the server (EXIT_ALL_IPV4). The name is what the "liberty_debug_mode" preferences store.
 */
public enum ExitMode {
    LOCAL_ONLY(false),
    EXIT_ALL_IPV4(true);

    public final boolean viaServer;

    ExitMode(boolean viaServer) {
        this.viaServer = viaServer;
    }
}
