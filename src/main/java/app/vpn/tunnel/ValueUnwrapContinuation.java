/*
 * Works the same way as ResultUnwrapContinuation. j takes the a field of the incoming i0.l_2,
 * rewraps it in a new i0.l_2 and builds a fresh instance through a. k then returns that value, or
 * null when it is an i0.k_2.
 */
package app.vpn.tunnel;

/**
 * Stejně jako {@link ResultUnwrapContinuation}: při selhání vrátí null, jinak hodnotu.
 */
public final class ValueUnwrapContinuation extends s.h_2 implements y.p_2 {

    public Object result;

    public ValueUnwrapContinuation(q.e_2 completion) {
        super(completion);
    }

    @Override
    public final q.e_2 a(Object obj, q.e_2 completion) {
        ValueUnwrapContinuation continuation = new ValueUnwrapContinuation(completion);
        continuation.result = obj;
        return continuation;
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        // Rewrapping the field means this instance keeps its own i0.l_2 rather than the caller's
        // object.
        Object received = ((i0.l_2) obj).a;
        q.e_2 completion = (q.e_2) obj2;
        return ((ValueUnwrapContinuation) a(new i0.l_2(received), completion)).k(n.i_2.a);
    }

    @Override
    public final Object k(Object obj) {
        z.h_2.v(obj);
        Object value = ((i0.l_2) this.result).a;
        // A stored null passes this check and is returned as null too, so null cannot tell the two
        // cases apart.
        if (value instanceof i0.k_2) {
            return null;
        }
        return value;
    }
}
