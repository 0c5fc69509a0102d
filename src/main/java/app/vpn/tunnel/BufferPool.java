package app.vpn.tunnel;

import coroutines.core.x_2;
import o.h_2;

public final class BufferPool {

    private static final int SIZE = 512;

    public static final BufferPool INSTANCE = new BufferPool();

    public static final h_2 buffers = new h_2(0);

    static {

        buffers.d = new Object[SIZE];

        for (int i = 0; i < SIZE; i++) {
            buffers.c(new byte[1500]);
        }
    }

    public final synchronized void release(byte[] buf) {

        x_2.l(buf, "buf");

        // Keeps a returned buffer only while fewer than 512 are held, so the pool never grows past
        // its initial fill.
        if (buffers.a() < SIZE) {
            buffers.c(buf);
        }
    }
}
