/*
 * Fills a shared deque with 512 arrays of 1500 bytes when the class loads. release puts an array
 * back into it under the class lock.
 */
package app.vpn.tunnel;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

public final class BufferPool {

    private static final int SIZE = 512;

    public static final BufferPool INSTANCE = new BufferPool();

    public static final ArrayDeque<byte[]> free = new ArrayDeque<>(SIZE);

    static {


        for (int i = 0; i < SIZE; i++) {
            free.addLast(new byte[1500]);
        }
    }

    public static synchronized void release(byte[] buf) {

        Intrinsics.checkNotNullParameter(buf, "buf");

        // Any array offered while 512 are already held is not kept, so the deque never grows past
        // its starting size.
        if (free.size() < SIZE) {
            free.addLast(buf);
        }
    }
}
