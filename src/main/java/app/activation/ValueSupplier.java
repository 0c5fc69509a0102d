/*
 * Serves several no-argument value sources through one Function0 class, chosen by the kind given
 * to the constructor. Kind 0 generates a new private key handle and kind 1 a random grouped Base32
 * token. Kind 2 returns Unit, and any other kind returns the current System.nanoTime reading
 * converted to milliseconds.
 */
package app.activation;

import app.compat.TunnelHelpers;
import java.security.SecureRandom;
import keys.PrivateKeyHandle;
import app.timer.KeyPairSource;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * kind picks what invoke() produces. Only kinds 0, 1 and 3 have shared instances.
 */
public final class ValueSupplier extends Lambda implements Function0 {
    public static final ValueSupplier NEW_TOKEN;
    public static final ValueSupplier MONOTONIC_MILLIS;
    public static final ValueSupplier NEW_KEY;
    public final int kind;

    static {
        NEW_KEY = new ValueSupplier(0);
        NEW_TOKEN = new ValueSupplier(1);
        MONOTONIC_MILLIS = new ValueSupplier(3);
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PrivateKeyHandle.generate();
            case 1:
                // 16 random bytes become a grouped Base32 string. The buffer is zeroed even
                // if encoding throws.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                try {
                    return TunnelHelpers.encodeBase32Grouped(bytes);
                } finally {
                    ArraysKt.fill(bytes, (byte) 0, 0, bytes.length);
                }
            case 2:
                return Unit.INSTANCE;
            default:
                // Dividing nanoTime by 1,000,000 gives whole milliseconds from an arbitrary
                // origin, so only differences between readings mean anything. For example,
                // 5,000,000,000 ns and 7,500,000,000 ns give 5000 and 7500, which are 2500 ms
                // apart.
                return System.nanoTime() / 1000000;
        }
    }

    public ValueSupplier(int kind) {
        super(0);
        this.kind = kind;
    }
}
