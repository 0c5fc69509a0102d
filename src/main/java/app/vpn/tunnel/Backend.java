package app.vpn.tunnel;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Kind 0 handles o bytes already read into session.buffer and returns Unit. Any other kind reads
 * into the given array and returns the count.
 */
public final class Backend extends Lambda implements Function1 {
    public final int kind;
    public final PacketReader session;

    public Backend(final PacketReader session, final int kind) {
        super(1);
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object invoke(final Object o) {
        if (this.kind == 0) {
            final int intValue = ((Number)o).intValue();
            VpnGlobalState.readerPackets.incrementAndGet();
            try {
                final PacketBuilder sink = this.session.sink;
                final byte[] buffer = this.session.buffer;
                sink.getClass();
                // Only the first intValue bytes are parsed; a null result drops the packet.
                final ParsedPacket parseIpv4 = PacketBuilder.parseIpv4(buffer, intValue);
                if (parseIpv4 != null) {
                    this.session.forwarder.forward(buffer, intValue, parseIpv4);
                }
            }
            catch (CancellationException ex) {
                // Cancellation passes through. Any other failure is logged and loses only this
                // packet.
                throw ex;
            }
            catch (Exception ex2) {
                Log.e("VPN_CRASH", "Packet loop crashed", (Throwable)ex2);
            }
        }
        else {
            final byte[] array = (byte[])o;
            Intrinsics.checkNotNullParameter(array, "b");
            try {
                return this.session.input.read(array);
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
