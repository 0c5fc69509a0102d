package app.vpn.tunnel;

import java.io.OutputStream;

/**
 * Pokračování suspendující funkce {@code TcpSession.connect}.
 */
public final class ConnectionWriteContinuation extends s.c_2 {

    // uložené lokální proměnné přerušené funkce
    public TcpSession cursor;
    public OutputStream output;
    public z.l_2 flagRef;
    public m0.a_2 lock;

    public Object result;

    public int label;

    /** relace, pro kterou pokračování běží */
    public final TcpSession owner;

    public ConnectionWriteContinuation(TcpSession owner, q.e_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object k(Object result) {
        this.result = result;
        // The top bit is OR-ed onto the saved label before re-entering connect; the lower bits
        // still hold the resume point.
        this.label |= 0x80000000;
        return owner.connect(null, this);
    }
}
