/*
 * Holds saved locals, the resumed result and a label so TcpSession.handleIncoming can pick up
 * where it stopped. k stores the result, sets the top bit of label and calls handleIncoming again
 * with this object.
 */
package app.vpn.tunnel;

/**
 * Pokračování suspendující funkce {@code TcpSession.handleIncoming}.
 */
public final class ConnectionStartContinuation extends s.c_2 {

    // uložené lokální proměnné přerušené funkce
    public Object spilledFirst;
    public Object spilledSecond;
    public Object spilledThird;
    public z.o_2 valueRef;
    public m0.a_2 lock;

    public Object result;

    public int label;

    /** relace, pro kterou pokračování běží */
    public final TcpSession connection;

    public ConnectionStartContinuation(TcpSession connection, q.e_2 completion) {
        super(completion);
        this.connection = connection;
    }

    @Override
    public final Object k(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return TcpSession.handleIncoming(this.connection, null, this);
    }
}
