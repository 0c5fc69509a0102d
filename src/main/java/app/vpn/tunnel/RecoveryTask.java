/*
 * Deferred step that restarts the VPN or stops the service. It acts only if its owner is not
 * closed and is still on the generation the task was created with. A task from an earlier
 * generation, or one run after the owner closed, does nothing and returns Unit. If the user asked
 * to stop in the meantime, the service stops itself instead of restarting.
 */
package app.vpn.tunnel;

import android.util.Log;

import kotlin.jvm.internal.Lambda;

import com.pelmevik.agent.vpn.ShieldVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RecoveryTask extends Lambda implements Function0 {
    public final int generation;
    public final TunnelRestarter owner;

    public RecoveryTask(TunnelRestarter owner, int generation) {
        super(0);
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        if (!owner.closed && generation == owner.generation) {
            ShieldVpnService shieldVpnService = owner.scheduler.service;
            if (!shieldVpnService.userRequestedStop) {
                Log.i("ShieldVpnService", "recoverFullVpn: calling startVpn() after 2000ms");
                owner.scheduler.startVpn();
            } else {
                Log.i("ShieldVpnService", "recoverFullVpn: userRequestedStop set during recovery delay — calling stopSelf()");
                shieldVpnService.stopSelf();
            }
        }
        return Unit.INSTANCE;
    }
}
