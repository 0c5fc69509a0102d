/*
 * One Function0 class whose variant number picks what invoke produces: a new DatagramSocket (0), a
 * new pipe wrapped in a TunHandle (1 to 3), nothing (4), a counted and logged reader timeout (5),
 * or a new Socket (6 and any other number). Variants 4 and 5 return kotlin.Unit. Whatever invoke
 * throws is passed on unchanged through sneakyThrow, so an IOException from socket or pipe
 * creation reaches the caller unwrapped, although invoke declares no checked exception.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Továrny na sokety a roury a akce po čekání na vlákna TUN; variantu určuje {@link #variant}.
 */
public final class ResourceFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    /** nový DatagramSocket */
    public static final ResourceFactory udpSocketFactory = new ResourceFactory(0);

    /** nová roura */
    public static final ResourceFactory readerPipeFactory = new ResourceFactory(1);

    /** nová roura */
    public static final ResourceFactory dropReaderPipeFactory = new ResourceFactory(2);

    /** nová roura */
    public static final ResourceFactory recoveryPipeFactory = new ResourceFactory(3);

    /** nedělá nic */
    public static final ResourceFactory tunWriterWaiter = new ResourceFactory(4);

    /** započítá a zaloguje, že čtecí vlákno TUN neskončilo včas */
    public static final ResourceFactory tunReaderWaiter = new ResourceFactory(5);

    /** nový Socket */
    public static final ResourceFactory tcpSocketFactory = new ResourceFactory(6);

    /** varianta továrny */
    public final int variant;

    /**
     * The shared constants cover variants 0 to 6; any other number acts as 6 in invoke() and as a pipe
     * in createPipe().
     */
    public ResourceFactory(int variant) {
        // Passes arity 0 to Lambda, matching the no-argument invoke of Function0.
        super(0);
        this.variant = variant;
    }

    public final TunHandle createPipe() throws IOException {

        // All three branches do the same work, so the variant does not change the result; each
        // call opens a new pipe.
        switch (variant) {
            case 1:
                {
                    // createPipe returns the read end at index 0 and the write end at index 1, and
                    // the TunHandle receives both ends in that order.
                    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                    ParcelFileDescriptor readEnd = pipe[0];
                    ParcelFileDescriptor writeEnd = pipe[1];
                    return new TunHandle(readEnd, writeEnd);
                }
            case 2:
                {
                    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                    ParcelFileDescriptor readEnd = pipe[0];
                    ParcelFileDescriptor writeEnd = pipe[1];
                    return new TunHandle(readEnd, writeEnd);
                }
            default:
                {
                    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                    ParcelFileDescriptor readEnd = pipe[0];
                    ParcelFileDescriptor writeEnd = pipe[1];
                    return new TunHandle(readEnd, writeEnd);
                }
        }
    }

    @Override
    public final Object invoke() {
        try {
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
            switch (variant) {
                case 0:
                    // The no-argument DatagramSocket binds to a free local port and can throw
                    // SocketException, which the catch below rethrows.
                    return new DatagramSocket();
                case 1:
                    return createPipe();
                case 2:
                    return createPipe();
                case 3:
                    return createPipe();
                case 4:
                    // Variant 4 has no side effect and only returns Unit.
                    return unit;
                case 5:
                    // Variant 5 bumps the shared timeout counter before it logs, so the count
                    // rises even if logging does nothing.
                    VpnGlobalState.tunReaderTimeouts.incrementAndGet();
                    Log.w("ShieldVpnService", "a TUN reader did not end within 250 ms \u2014 closing its TUN anyway");
                    return unit;
                default:
                    // Reached for variant 6 and for every unlisted number; the Socket is created
                    // unconnected.
                    return new Socket();
            }
        } catch (Throwable th) {
            // sneakyThrow always throws, so this throw is never reached; it only lets the method
            // end without a return value.
            throw sneakyThrow(th);
        }
    }

    /** Předá i kontrolovanou výjimku dál beze změny. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast to T is erased at runtime, so a checked exception leaves here as itself,
        // without a wrapper or a throws clause.
        throw (T) th;
    }
}
