/*
 * Called with the closing TcpSession built by TunnelJob mode 1, it drops the router's map entry
 * for the key and undoes the global counters raised when the session was made. The key and the
 * port-853 flag are fixed at that point.
 */
package app.vpn.tunnel;

public final class SessionCleanup extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final PacketRouter router;
    public final String key;
    public final boolean dnsOverTls;

    public SessionCleanup(PacketRouter router,
                          String key,
                          boolean dnsOverTls) {
        super(1);
        this.router = router;
        this.key = key;
        this.dnsOverTls = dnsOverTls;
    }

    @Override
    public final java.lang.Object invoke(java.lang.Object obj) {
        TcpSession session = (TcpSession) obj;
        ConnectionState connectionState = this.router.connections;
        String key = this.key;
        // Locking connectionState makes the ownership check and the removal one step, so a newer
        // session stored under the same key is kept.
        synchronized (connectionState) {
            // Only drop the entry if it still belongs to this session.
            if (connectionState.sessions.get(key) == session) {
                connectionState.sessions.remove(key);
            }
        }

        // True only for port-853 router, which matches the conditional tcpDnsOverTls increment.
        if (this.dnsOverTls) {
            VpnGlobalState.tcpDnsOverTls.decrementAndGet();
        }
        VpnGlobalState.activeTcpSessions.decrementAndGet();
        VpnGlobalState.tcpClosed.incrementAndGet();
        return kotlin.Unit.INSTANCE;
    }
}
