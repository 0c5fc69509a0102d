/*
 * A coroutine state machine around packetReaderLoop. create copies the captured service, TUN,
 * router, wake pipe and generation into a new instance and keeps the launching scope. invoke runs
 * it, and invokeSuspend moves label from 0 to 1 before calling the loop, so a suspended loop
 * resumes in case 1; it returns Unit once the loop finishes.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;

import com.pelmevik.agent.vpn.ShieldVpnService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that runs packetReaderLoop on the TUN with its wake pipe for one generation.
 */
public final class ReaderLoopTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The CoroutineScope handed to create; packetReaderLoop receives it.
     */
    public Object scope;
    /**
     * 0 before the loop is called, 1 after; any other value is rejected.
     */
    public int label;
    public final ShieldVpnService service;
    public final ParcelFileDescriptor tun;
    public final PacketRouter router;
    public final TunHandle wakePipe;
    public final int generation;

    public ReaderLoopTask(ShieldVpnService service, ParcelFileDescriptor tun, PacketRouter router, TunHandle wakePipe, int generation, Continuation continuation) {
        super(2, continuation);
        this.service = service;
        this.tun = tun;
        this.router = router;
        this.wakePipe = wakePipe;
        this.generation = generation;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ReaderLoopTask task = new ReaderLoopTask(service, tun, router, wakePipe, generation, completion);
        task.scope = value;
        return task;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ReaderLoopTask) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The marker a suspend call returns while unfinished; passing it upward suspends this
        // coroutine too.
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Set before the call, so a resume after suspension lands in case 1 rather than
                // starting a second loop.
                label = 1;
                if (PacketReaderLoopKt.packetReaderLoop((CoroutineScope) scope, service, tun, router, wakePipe, generation, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                // Resumed after the loop suspended: a failure it ended with is rethrown here;
                // otherwise the body is done.
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
