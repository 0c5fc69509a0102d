/*
 * Packs several one-argument callbacks into one class, and the kind fixed at construction picks
 * the behaviour. Kinds 0 and 1 take a timeout in milliseconds. They poll the TUN descriptor held
 * in receiver together with a second descriptor taken from argument, and return a PollResult. Kind
 * 2 removes a pending pair from the service's task list, kind 3 removes a posted Runnable from a
 * handler, and any other kind calls receiver with argument. invoke is the entry point: it casts
 * its argument and dispatches on kind.
 */
package app.vpn.tunnel;

import com.pelmevik.agent.vpn.ShieldVpnService;
import app.async.AsyncHost;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.FileDescriptor;
import java.util.ArrayList;

/**
 * One-argument callback whose behaviour is chosen by {@code kind}: kinds 0 and 1
 * poll the TUN together with a second descriptor, the others run on cancellation.
 */
public final class CallbackAdapter extends Lambda implements Function1 {
    /**
     * Fixed at construction and read by invoke, pollTunAndWake and onCancelled, so all three must
     * agree on the same numbering.
     */
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public CallbackAdapter(int kind, Object receiver, Object argument) {
        super(1);
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    /**
     * Kind 0 expects a PacketReader argument and polls its wakeFd. Every other kind expects a
     * Releasable and polls its descriptor, so only kinds 0 and 1 may reach here.
     */
    public final PollResult pollTunAndWake(int timeoutMs) {
        switch (kind) {
            case 0: {
                FileDescriptor tunFd = (FileDescriptor) receiver;
                return VpnHelpers.pollDescriptors(tunFd, ((PacketReader) argument).wakeFd, timeoutMs);
            }
            default: {
                FileDescriptor tunFd = (FileDescriptor) receiver;
                FileDescriptor wakeFd = ((TunHandle) argument).fileDescriptor.getFileDescriptor();
                return VpnHelpers.pollDescriptors(tunFd, wakeFd, timeoutMs);
            }
        }
    }

    public final void onCancelled(Throwable cause) {
        switch (kind) {
            case 2: {
                ShieldVpnService service = (ShieldVpnService) this.receiver;
                ArrayList tasks = service.pendingTasks;
                WakeJobPair pair = (WakeJobPair) this.argument;
                // The removal happens under the list's own monitor, so other code touching
                // pendingTasks must lock the same list object for the removal to be atomic with
                // it.
                synchronized (tasks) {
                    service.pendingTasks.remove(pair);
                }
                return;
            }
            case 3:
                ((AsyncHost) this.receiver).handler.removeCallbacks((Runnable) this.argument);
                return;
            default:
                ((Function1) this.receiver).invoke(this.argument);
                return;
        }
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                return pollTunAndWake(((Number) obj).intValue());
            case 1:
                return pollTunAndWake(((Number) obj).intValue());
            case 2:
                onCancelled((Throwable) obj);
                return unit;
            case 3:
                onCancelled((Throwable) obj);
                return unit;
            default:
                onCancelled((Throwable) obj);
                return unit;
        }
    }
}
