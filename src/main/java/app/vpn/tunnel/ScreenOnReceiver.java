/*
 * Broadcast receiver that turns a screen-on broadcast into a service reconnect tagged SCREEN_ON.
 */
package app.vpn.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmevik.agent.vpn.ShieldVpnService;

/**
 * Asks the service to reconnect when the screen turns on.
 */
public final class ScreenOnReceiver extends BroadcastReceiver {

    public final ShieldVpnService service;

    public ScreenOnReceiver(ShieldVpnService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, so it is ignored along with every other action.
        if (kotlin.jvm.internal.Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SCREEN_ON")) {
            service.reconnect("SCREEN_ON");
        }
    }
}
