/*
 * Builds a reset for the session from its addresses, ports and current sequence and
 * acknowledgement numbers, writes it to the TUN through writeToTun, then closes the session. Both
 * a and j make a fresh instance, and j runs k on it.
 */
package app.vpn.tunnel;

/**
 * Sestaví a odešle paket relace a pak relaci zavře.
 */
public final class ConnectionFlushContinuation extends s.h_2 implements y.p_2 {

    /** relace vlastnící */
    public final TcpSession session;

    public ConnectionFlushContinuation(TcpSession session, q.e_2 completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final q.e_2 a(Object obj, q.e_2 completion) {
        // Ignores obj, so the new instance carries only the session and the given completion.
        return new ConnectionFlushContinuation(session, completion);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        ConnectionFlushContinuation continuation = (ConnectionFlushContinuation) a(obj, (q.e_2) obj2);
        n.i_2 unit = n.i_2.a;
        continuation.k(unit);
        return unit;
    }

    @Override
    public final Object k(Object obj) {
        z.h_2.v(obj);
        PacketBuilder packetBuilder = PacketBuilder.INSTANCE;
        TcpSession session = this.session;
        // The destination address and port are passed ahead of the source ones.
        session.writeToTun(packetBuilder.buildReset(session.dstIp, session.srcIp, session.dstPort, session.srcPort, session.seqNumber, session.ackNumber, true));
        session.close();
        return n.i_2.a;
    }
}
