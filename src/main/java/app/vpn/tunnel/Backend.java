package app.vpn.tunnel;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Kind 0 handles o bytes already read into reader.buffer and returns Unit. Any other kind reads
 * into the given array and returns the count.
 */
public final class Backend extends Lambda implements Function1 {
    public final int kind;
    public final PacketReader reader;

    public Backend(final PacketReader reader, final int kind) {
        super(1);
        this.kind = kind;
        this.reader = reader;
    }

    @Override
    public final Object invoke(final Object o) {
        if (this.kind == 0) {
            final int length = ((Number)o).intValue();
            VpnGlobalState.readerPackets.incrementAndGet();
            try {
                final byte[] buffer = this.reader.buffer;
                // Only the first length bytes are parsed; a null result drops the packet.
                final ParsedPacket packet = PacketBuilder.parseIpv4(buffer, length);
                if (packet != null) {
                    this.reader.router.forward(buffer, length, packet);
                }
            }
            catch (CancellationException ex) {
                // Cancellation passes through. Any other failure is logged and loses only this
                // packet.
                throw ex;
            }
            catch (Exception ex) {
                Log.e("VPN_CRASH", "Packet loop crashed", ex);
            }
        }
        else {
            final byte[] array = (byte[])o;
            Intrinsics.checkNotNullParameter(array, "b");
            try {
                return this.reader.input.read(array);
            }
            catch (IOException ex) {
                // Not wrapped, because TunReader matches IOException by type.
                throw rethrow(ex);
            }
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
