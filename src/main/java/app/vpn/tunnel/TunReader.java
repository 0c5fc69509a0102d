/*
 * Runs the tunnel reader as a coroutine. It sets the shared running flag, then loops: it checks a
 * background condition, polls the descriptor with 200, and reads ready data into a 32768-byte
 * array, passing each nonzero count to PACKET_COUNTER. The loop ends when the condition is false,
 * the poll reports closed or woken, a read returns a negative count, or an IOException is thrown.
 * It then clears the flag, logs the reason, and hands its generation with a new VpnWorker to the
 * service restarter's scheduleIfCurrent.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelmevik.agent.vpn.ShieldVpnService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import app.timer.ActionHandler;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Coroutine body that reads the tunnel descriptor until it is stopped, closed, woken or hits an
 * I/O error, then drops the reader for its generation. The resource is released on every exit, including
 * the early return.
 */
public final class TunReader extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the coroutine scope passed to create; invokeSuspend casts it back to CoroutineScope.
     */
    public Object result;
    public final ParcelFileDescriptor descriptor;
    public final ShieldVpnService service;
    public final int generation;
    public final Releasable resource;

    public TunReader(final ParcelFileDescriptor parcelFileDescriptor, final ShieldVpnService service, final int generation, final Releasable releasable, final Continuation continuation) {
        super(2, continuation);
        this.descriptor = parcelFileDescriptor;
        this.service = service;
        this.generation = generation;
        this.resource = releasable;
    }

    @Override
    public final Continuation create(final Object result, final Continuation continuation) {
        // Each start gets a new instance carrying the same descriptor, service, generation and
        // resource, with the scope stored in result.
        final TunReader tunReader = new TunReader(this.descriptor, this.service, this.generation, this.resource, continuation);
        tunReader.result = result;
        return tunReader;
    }

    @Override
    public final Object invoke(final Object scope, final Object completion) {
        // Builds a fresh instance for this scope and starts it at once with Unit as the resume
        // value.
        return ((TunReader) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        final ShieldVpnService service = this.service;
        final Releasable resource = this.resource;
        // A failed resume value is rethrown here before any work; the outer finally still releases
        // the resource.
        ResultKt.throwOnFailure(result);
        final CoroutineScope scope = (CoroutineScope) this.result;
        try {
            final boolean active = CoroutineScopeKt.isActive(scope);
            final Unit unit = Unit.INSTANCE;
            // An inactive scope returns before the running flag is touched.
            if (!active) {
                return unit;
            }
            // Stays true from here until the loop exits by any path, because the inner finally
            // clears it.
            VpnGlobalState.readerRunning.set(true);
            final FileDescriptor handle = this.descriptor.getFileDescriptor();
            final FileInputStream fileInputStream = new FileInputStream(handle);
            // The same array is reused for every read; the count passed on says how many leading
            // bytes were filled.
            final byte[] array = new byte[32768];
            final Function1 callbackAdapter = new CallbackAdapter(1, handle, resource);
            final Function1 actionHandler = new ActionHandler(1, fileInputStream);
            // Its Boolean result is checked before every poll; false ends the loop as STOPPED
            // without polling.
            final Function0 backgroundJob = new BackgroundJob(2, scope, service);
            String endReason;
            try {
                try {
                    final Function1 packetCounter = VpnErrorHandler.PACKET_COUNTER;
                    while (true) {
                        ReaderState state;
                        if (!(Boolean) backgroundJob.invoke()) {
                            state = ReaderState.STOPPED;
                        } else {
                            // Ordinal 0 reads a packet, 2 ends as closed, 3 ends as woken; anything else polls again.
                            final int ordinal = ((PollResult) callbackAdapter.invoke(200)).ordinal();
                            // CLOSED is preset so that a ready poll whose read returns a negative
                            // count, for example -1, skips both continues and ends the loop as
                            // CLOSED.
                            state = ReaderState.CLOSED;
                            if (ordinal == 0) {
                                final int read = ((Number) actionHandler.invoke(array)).intValue();
                                if (read >= 0) {
                                    // A zero-byte read loops again without calling the counter.
                                    if (read != 0) {
                                        packetCounter.invoke(read);
                                    }
                                    continue;
                                }
                            } else if (ordinal == 1) {
                                // Ordinal 1 loops again without reading.
                                continue;
                            } else if (ordinal == 3) {
                                state = ReaderState.WOKEN;
                            } else if (ordinal != 2) {
                                continue;
                            }
                        }
                        // For example, a woken poll leaves endReason as "WOKEN".
                        endReason = state.name();
                        break;
                    }
                }
                catch (Exception thrown) {
                    // Only an IOException ends the reader quietly. Anything else propagates, which
                    // skips scheduleIfCurrent but still disarms and releases.
                    if (!(thrown instanceof IOException)) {
                        throw thrown;
                    }
                    // endReason becomes the exception's simple class name, for example
                    // "IOException".
                    endReason = thrown.getClass().getSimpleName();
                    Log.w("ShieldVpnService", "wireguard: TUN read failed ".concat(endReason));
                }
            }
            finally {
                // Runs on every exit from the loop, including a propagating non-IO exception.
                VpnGlobalState.readerRunning.set(false);
            }
            Log.i("ShieldVpnService", "wireguard: dropping reader ends (" + endReason + ")");
            // Reached for every normal ending and for an IOException; endReason holds either the state
            // name or the exception class name.
            service.restarter.scheduleIfCurrent(this.generation, new VpnWorker(service, 1));
            return unit;
        }
        finally {
            resource.release();
        }
    }
}
