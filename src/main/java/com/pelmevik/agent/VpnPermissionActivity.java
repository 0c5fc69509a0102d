/*
 * Obtains VPN consent and then starts the VPN service with the VPN_START action. When consent
 * already exists the service starts at once; otherwise the consent screen is shown under request
 * code 1.
 */
package com.pelmevik.agent;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.pelmevik.agent.vpn.ShieldVpnService;

public final class VpnPermissionActivity extends Activity {

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The activity finishes whether or not consent was given.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ShieldVpnService.class).setAction("com.pelmevik.agent.VPN_START");
            startForegroundService(intent);
            this.finish();
        }

        this.finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null when this app already holds VPN consent, so no consent screen is
        // needed.
        final Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 1);
        } else {
            Intent intent = new Intent(this, ShieldVpnService.class).setAction("com.pelmevik.agent.VPN_START");
            startForegroundService(intent);
            this.finish();
        }
    }
}
