package app.vpn.tunnel;

import java.util.HashMap;

/**
 * Mutable holder with no locking of its own. sessions maps a flow key to its TcpSession.
 */
public final class ConnectionState {
    public final HashMap<String, TcpSession> sessions = new HashMap<>();

    public boolean blocked;

    public long lastSeenMs;
}
