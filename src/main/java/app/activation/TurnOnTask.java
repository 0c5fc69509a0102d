package app.activation;

import android.os.ParcelFileDescriptor;

import com.pelmevik.agent.wg.WgNative;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.internal.Symbol;
import app.vpn.tunnel.TunHandle;
import kotlinx.coroutines.selects.SelectInstance;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlin.jvm.internal.Lambda;


/**
 * Mode 0 turns the WireGuard device on with the given key; modes 1 and 2 hand an undelivered
 * element back when cancelled.
 */
public final class TurnOnTask extends Lambda implements Function1 {
    public final Object key;
    public final Object tunnel;
    public final Object settingsText;
    public final int mode;

    public TurnOnTask(Object key, Object tunnel, Object settingsText, int mode) {
        super(1);
        this.mode = mode;
        this.key = key;
        this.tunnel = tunnel;
        this.settingsText = settingsText;
    }

    /**
     * The throwable is not inspected; only the undelivered element is passed on.
     */
    public final void reportFailure(Throwable ignoredError) {
        switch (this.mode) {
            case 1:
                // Mode 1 skips the channel's marker symbols, since then no element is pending.
                if (!(this.key instanceof Symbol)) {
                    OnUndeliveredElementKt.callUndeliveredElement(((BufferedChannel) this.tunnel).onUndeliveredElement,
                        this.key, ((SelectInstance) this.settingsText).getContext());
                }
                return;
            default:
                // Other modes pass key as the handler, tunnel as the element and settingsText as
                // the dispatcher.
                OnUndeliveredElementKt.callUndeliveredElement((Function1) this.key, this.tunnel, (CoroutineContext) this.settingsText);
        }
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            switch (mode) {
                case 0: {
                    byte[] privateKey = (byte[]) argument;
                    Object owner = this.tunnel;
                    // dup() makes a separate descriptor, and detachFd hands the raw int to the
                    // native call, so the TunHandle keeps its own descriptor open.
                    int fd = ((TunHandle) this.key).fileDescriptor.dup().detachFd();
                    int turnedOn;
                    try {
                        WgBackend backend = ((WgTunnel) owner).nativeBridge;
                        String settings = (String) this.settingsText;
                        backend.getClass();
                        turnedOn = WgNative.wgTurnOnKey("tunnel-wg", fd, settings, privateKey);
                    } catch (UnsatisfiedLinkError error) {
                        // Without the native library nobody took over the detached descriptor.
                        try {
                            ParcelFileDescriptor.adoptFd(fd).close();
                        } catch (Throwable closeError) {
                            ResultKt.createFailure(closeError);
                        }
                        throw error;
                    }
                    // A non-negative result is a live handle and is recorded as activeHandle. A
                    // negative result is returned without being recorded.
                    if (turnedOn >= 0) {
                        ((WgTunnel) owner).activeHandle = turnedOn;
                    }
                    return turnedOn;
                }
                case 1:
                    reportFailure((Throwable) argument);
                    return Unit.INSTANCE;
                default:
                    reportFailure((Throwable) argument);
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as IOException from dup(), are rethrown unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions (from dup()) without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
