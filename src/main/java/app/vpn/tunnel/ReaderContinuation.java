/*
 * Keeps a suspended TcpSession call's saved count, result and label bits. On resumption it stores
 * the result, sets a flag bit, and re-enters TcpSession.resume with itself.
 */
package app.vpn.tunnel;

import q.Continuation;
import s.ContinuationImpl;

public final class ReaderContinuation extends ContinuationImpl {
    public final TcpSession owner;
    public long savedCount;
    public Object savedResult;
    public int labelBits;

    public ReaderContinuation(TcpSession owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override // s.ContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.savedResult = result;
        // Sets the sign bit of labelBits and keeps all the other label bits.
        this.labelBits |= Integer.MIN_VALUE;
        return TcpSession.resume(owner, this);
    }
}
