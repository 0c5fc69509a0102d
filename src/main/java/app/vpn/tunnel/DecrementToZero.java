/*
 * Subtracts one but stops at zero, so 5 becomes 4 and 0 stays 0.
 */
package app.vpn.tunnel;

import java.util.function.IntUnaryOperator;

public final class DecrementToZero implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int v) {
        return Math.max(0, v - 1);
    }
}
