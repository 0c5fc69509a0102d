/*
 * Carries state for TcpSession.onDataReceived between calls: k stores the value it gets in data,
 * sets the top bit of bytesRead and calls onDataReceived again with null arguments and this
 * object.
 */
package app.vpn.tunnel;

public final class SessionContinuation extends s.c_2 {
    public int bytesRead;
    public java.lang.Object data;
    public TcpSession owner;
    public m0.a_2 payload;
    public long sessionRef;
    public final TcpSession this$0;

    public java.lang.Object lockRef;
    public java.lang.Object pendingData;

    public SessionContinuation(TcpSession tcpSession, q.e_2 continuation) {
        super(continuation);
        this.this$0 = tcpSession;
    }

    @Override
    public final java.lang.Object k(java.lang.Object obj) {
        this.data = obj;
        this.bytesRead |= Integer.MIN_VALUE;
        return this.this$0.onDataReceived(null, null, this);
    }
}
