package app.wiring;

import android.content.Intent;
import android.net.VpnService;
import android.view.View;

import com.pelmevik.agent.LauncherActivity;

import app.activation.StateHolder;
import app.shield.ShieldAction;
import app.timer.ExitMode;
import app.vpn.tunnel.VpnServiceRef;

/**
 * Kind 0 runs a shield button's action, kind 1 selects the mode row of an EntryViewHolder.
 */
public final class ClickActionListener implements View.OnClickListener {
    public final LauncherActivity activity;
    public final Object target;
    public final int kind;

    public ClickActionListener(LauncherActivity activity, Object target, int kind) {
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        LauncherActivity activity = this.activity;
        if (this.kind == 1) {
            activity.onChoiceSelected(((EntryViewHolder) this.target).choice);
            return;
        }
        switch ((ShieldAction) this.target) {
            case START: {
                // The same consent flow as the screen's start: request code 1 ends in
                // onActivityResult, which starts the VPN.
                Intent consent = VpnService.prepare(activity);
                if (consent != null) {
                    activity.startActivityForResult(consent, 1);
                } else {
                    activity.startVpn();
                }
                return;
            }
            case SWITCH_TO_LOCAL:
                activity.onChoiceSelected(activity.choiceViews.get(ExitMode.LOCAL_ONLY).choice);
                return;
            default: {
                // RETRY: the running service tries the server again at once.
                VpnServiceRef ref = (VpnServiceRef) StateHolder.current.get();
                if (ref != null) {
                    ref.service.retryWireguard("USER");
                }
            }
        }
    }
}
