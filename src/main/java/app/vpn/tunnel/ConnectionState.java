package app.vpn.tunnel;

import java.util.HashMap;

/**
 * Mutable holder with no locking of its own. entries has raw key and value types.
 */
public final class ConnectionState {
    public final HashMap entries = new HashMap<>();

    public boolean blocked;

    public long lastSeenMs;
}
