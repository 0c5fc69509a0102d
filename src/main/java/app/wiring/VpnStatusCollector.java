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

    public VpnStatusCollector(RuntimeDashboardActivity runtimeDashboardActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = runtimeDashboardActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each call builds a fresh collector for the same activity and keeps obj as its scope.
        VpnStatusCollector vpnStatusCollector = new VpnStatusCollector(this.activity, continuation);
        vpnStatusCollector.scope = obj;
        return vpnStatusCollector;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Creates the collector through create() and runs its body at once with Unit.
        VpnStatusCollector collector = (VpnStatusCollector) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        collector.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // When isActive reports false for the scope, this returns Unit without reading any state.
        if (!CoroutineScopeKt.isActive((CoroutineScope) this.scope)) {
            return Unit.INSTANCE;
        }
        int flag = RuntimeDashboardActivity.NO_REQUEST;
        this.activity.getClass();
        VpnGlobalState.vpnRunning.get();
        // the vpnStatus property is read here before it has been set, which always throws
        Intrinsics.throwUninitializedPropertyAccessException("vpnStatus");
        throw null;
    }
}
