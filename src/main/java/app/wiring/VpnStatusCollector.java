package app.wiring;

import com.pelmevik.agent.RuntimeDashboardActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import app.vpn.tunnel.VpnGlobalState;


public final class VpnStatusCollector extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final RuntimeDashboardActivity activity;

    public VpnStatusCollector(RuntimeDashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Each call builds a fresh collector for the same activity and keeps scope as its scope.
        VpnStatusCollector collector = new VpnStatusCollector(this.activity, continuation);
        collector.scope = scope;
        return collector;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Creates the collector through create() and runs its body at once with Unit.
        VpnStatusCollector collector = (VpnStatusCollector) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        collector.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // When isActive reports false for the scope, this returns Unit without reading any state.
        if (!CoroutineScopeKt.isActive((CoroutineScope) this.scope)) {
            return Unit.INSTANCE;
        }
        this.activity.getClass();
        VpnGlobalState.vpnRunning.get();
        // the vpnStatus property is read here before it has been set, which always throws
        Intrinsics.throwUninitializedPropertyAccessException("vpnStatus");
        throw null;
    }
}
