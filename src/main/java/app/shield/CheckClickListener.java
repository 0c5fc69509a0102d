/*
 * Handles taps on the protection-check button. Each tap first clears any result on screen. If the
 * VPN is not running, it shows a fixed YELLOW result at once. Otherwise it records the latest
 * stored check and the request time, disables the button, and asks ShieldVpnService for a new
 * check through an Intent action. The ObjectRef and LongRef fields are mutable holder cells.
 * Whoever shares the same cells sees these writes, which is how later callbacks can spot the new
 * result or the timeout.
 */
package app.shield;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelmevik.agent.vpn.ShieldVpnService;

import app.vpn.tunnel.SessionConfig;
import app.vpn.tunnel.ThreatLevel;
import app.vpn.tunnel.VpnGlobalState;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CheckClickListener implements View.OnClickListener {
    public final ObjectRef before;

    /**
     * Receives the elapsedRealtime of the latest request; the hide and refresh callbacks use 0 to
     * mean that no request is pending.
     */
    public final LongRef askedAtMs;

    public final Button check;

    public final Activity activity;

    public final ObjectRef shown;

    public final LongRef shownAtMs;

    public final TextView headline;

    public final TextView details;

    public final TextView footer;

    public CheckClickListener(ObjectRef before, LongRef askedAtMs, Button check, Activity activity, ObjectRef shown, LongRef shownAtMs, TextView headline, TextView details, TextView footer) {
        this.before = before;
        this.askedAtMs = askedAtMs;
        this.check = check;
        this.activity = activity;
        this.shown = shown;
        this.shownAtMs = shownAtMs;
        this.headline = headline;
        this.details = details;
        this.footer = footer;
    }

    @Override
    public final void onClick(View it) {
        ObjectRef before = this.before;
        // Each check throws NullPointerException if the field is null, before any view or state is
        // touched.
        Intrinsics.checkNotNullParameter(before, "$before");
        LongRef askedAtMs = this.askedAtMs;
        Intrinsics.checkNotNullParameter(askedAtMs, "$askedAtMs");
        Button check = this.check;
        Intrinsics.checkNotNullParameter(check, "$check");
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        ObjectRef shown = this.shown;
        Intrinsics.checkNotNullParameter(shown, "$shown");
        LongRef shownAtMs = this.shownAtMs;
        Intrinsics.checkNotNullParameter(shownAtMs, "$shownAtMs");
        TextView headline = this.headline;
        Intrinsics.checkNotNullParameter(headline, "$headline");
        TextView details = this.details;
        Intrinsics.checkNotNullParameter(details, "$details");
        TextView footer = this.footer;
        Intrinsics.checkNotNullParameter(footer, "$footer");
        // Passing null clears the shown result, so an old verdict never stays visible while either
        // branch below runs.
        SettingsUi.showCheckResult(shown, shownAtMs, headline, details, footer, null);
        if (!VpnGlobalState.vpnRunning.get()) {
            SettingsUi.showCheckResult(shown, shownAtMs, headline, details, footer,
                    new SessionConfig(ThreatLevel.YELLOW, "Nastaven\u00ed nejde cel\u00e9 ov\u011b\u0159it.",
                            "VPN p\u0159es server te\u010f neb\u011b\u017e\u00ed.", CollectionsKt.emptyList(), null, false));
        } else {
            // Remember the last result so the refresh can tell when a new one arrives
            before.element = VpnGlobalState.lastCheck.get();
            // elapsedRealtime is monotonic and ignores wall-clock changes, so later "now minus
            // this" timeouts stay correct.
            askedAtMs.element = SystemClock.elapsedRealtime();
            // Keeps the user from firing duplicate requests; only a callback that sees the answer
            // or a timeout turns the button back on.
            check.setEnabled(false);
            // The request is fire-and-forget: no result comes back here, and any answer is read
            // later from VpnGlobalState.lastCheck.
            activity.startService(new Intent(activity, ShieldVpnService.class).setAction("com.pelmevik.agent.CHECK_PROTECTION"));
        }
    }
}
