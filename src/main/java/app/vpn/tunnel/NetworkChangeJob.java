/*
 * A one-step coroutine body: invoke makes a fresh copy through create and runs invokeSuspend at
 * once. invokeSuspend has no suspension point, so it always finishes in one pass and returns Unit.
 */
package app.vpn.tunnel;

import android.util.Log;

import com.pelmevik.agent.vpn.ShieldVpnService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Network change that the service could not absorb in place: a full recovery is scheduled on the
 * main thread for the generation current now.
 */
public final class NetworkChangeJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ShieldVpnService service;

    public NetworkChangeJob(ShieldVpnService service, Continuation continuation) {
        super(2, continuation);
        this.service = service;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new NetworkChangeJob(service, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((NetworkChangeJob) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failure handed in as the resume value before any work is done.
        ResultKt.throwOnFailure(result);
        TunnelRestarter restarter = service.restarter;
        Log.i("ShieldVpnService", "network changed in state " + service.state + " — full recovery");
        // The generation is read just before scheduling, so a bump made afterwards leaves this job
        // tagged with the older value.
        restarter.scheduleIfCurrent(restarter.generation, new TunnelJob(service, "NETWORK_CHANGED", null, 2));
        return Unit.INSTANCE;
    }
}
