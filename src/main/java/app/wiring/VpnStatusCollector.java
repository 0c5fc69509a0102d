package app.wiring;

import com.pelmevik.agent.RuntimeDashboardActivity;

import coroutines.core.v_2;
import coroutines.core.x_2;

import app.vpn.tunnel.VpnGlobalState;

import y.p_2;

public final class VpnStatusCollector extends s.h_2 implements p_2 {
    public Object scope;
    public final RuntimeDashboardActivity activity;

    public VpnStatusCollector(RuntimeDashboardActivity runtimeDashboardActivity, q.e_2 continuation) {
        super(continuation);
        this.activity = runtimeDashboardActivity;
    }

    @Override
    public final q.e_2 a(Object obj, q.e_2 continuation) {
        // Each call builds a fresh collector for the same activity and keeps obj as its scope.
        VpnStatusCollector vpnStatusCollector = new VpnStatusCollector(this.activity, continuation);
        vpnStatusCollector.scope = obj;
        return vpnStatusCollector;
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        // Creates the collector through a() and runs its body at once with n.i_2.a.
        VpnStatusCollector collector = (VpnStatusCollector) a((v_2) obj, (q.e_2) obj2);
        n.i_2 unit = n.i_2.a;
        collector.k(unit);
        return unit;
    }

    @Override
    public final Object k(Object obj) {
        z.h_2.v(obj);
        // When x_2.z reports false for the scope, this returns n.i_2.a without reading any state.
        if (!x_2.z((v_2) this.scope)) {
            return n.i_2.a;
        }
        int flag = RuntimeDashboardActivity.classMarker;
        this.activity.getClass();
        VpnGlobalState.vpnRunning.get();
        // the vpnStatus property is read here before it has been set, which always throws
        x_2.N("vpnStatus");
        throw null;
    }
}
