/*
 * Callback that brings the check display in line with the current VPN session. It first works out
 * whether traffic now goes through the server and reads the session version under its lock. It
 * then clears a shown result that is at least a minute old or was taken in a different session. If
 * a request is pending, it shows a newly arrived result only when that result matches the current
 * session. The pending state ends when any new result arrives or after ten seconds, and the button
 * is then turned back on.
 */
package app.shield;

import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import app.exitmode.ExitModeParser;
import app.timer.ExitMode;
import app.vpn.tunnel.SessionConfig;
import app.vpn.tunnel.VpnGlobalState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class ProtectionRefresh extends FunctionReferenceImpl implements Function0 {
    public final LongRef shownAtMs;

    public final ObjectRef shown;

    public final LongRef pendingSinceMs;

    public final ObjectRef before;

    public final Button button;

    public final TextView headline;

    public final TextView details;

    public final TextView footer;

    public ProtectionRefresh(LongRef shownAtMs, ObjectRef shown, LongRef pendingSinceMs, ObjectRef before, Button button, TextView headline, TextView details, TextView footer) {
        super(0, SettingsUi.class, "refresh", "attach$refresh(Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$ObjectRef;Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$ObjectRef;Landroid/widget/Button;Landroid/widget/TextView;Landroid/widget/TextView;Landroid/widget/TextView;)V", 0);
        this.shownAtMs = shownAtMs;
        this.shown = shown;
        this.pendingSinceMs = pendingSinceMs;
        this.before = before;
        this.button = button;
        this.headline = headline;
        this.details = details;
        this.footer = footer;
    }

    @Override
    public final Object invoke() {
        TextView headline = this.headline;
        TextView details = this.details;
        TextView footer = this.footer;
        boolean viaServer;
        // viaServer is true only when the VPN runs, the state label equals one exact string, and
        // the parsed exit mode says via server; every other case gives false.
        if (VpnGlobalState.vpnRunning.get() && Intrinsics.areEqual(VpnGlobalState.stateLabel.get(), "b\u011b\u017e\u00ed")) {
            ExitMode mode = ExitModeParser.parse((String) VpnGlobalState.exitModeLabel.get());
            // parse may return null for an unknown label, which counts as not via server.
            viaServer = mode != null && mode.viaServer;
        } else {
            viaServer = false;
        }
        long generation;
        // Reading under stateLock gives a version consistent with writers that update it under the
        // same lock.
        synchronized (VpnGlobalState.stateLock) {
            generation = VpnGlobalState.stateVersion;
        }
        LongRef shownAtMs = this.shownAtMs;
        // shownAtMs and this subtraction both use elapsedRealtime, so the age is in milliseconds
        // and immune to clock changes.
        long elapsed = SystemClock.elapsedRealtime() - shownAtMs.element;
        ObjectRef shown = this.shown;
        Object current = shown.element;
        // A shown result goes away after a minute or once the session it was taken in has changed
        if (current != null) {
            SessionConfig result = (SessionConfig) current;
            // Example: shown at 5 000 ms, checked at 64 000 ms gives an elapsed time of 59 000, so
            // the result stays unless its session changed. At 65 001 ms it is cleared.
            if (elapsed < 60000L) {
                Long resultGeneration = result.stateVersion;
                // A result with a null stateVersion is not tied to a session; it stays until the
                // minute passes.
                if (resultGeneration != null && (resultGeneration.longValue() != generation || result.viaServer != viaServer)) {
                    SettingsUi.showCheckResult(shown, shownAtMs, headline, details, footer, null);
                }
            } else {
                SettingsUi.showCheckResult(shown, shownAtMs, headline, details, footer, null);
            }
        }
        // While a check is pending, show its result once it arrives, or give up after ten seconds
        LongRef pendingSinceMs = this.pendingSinceMs;
        if (pendingSinceMs.element != 0L) {
            SessionConfig latest = (SessionConfig) VpnGlobalState.lastCheck.get();
            // This compares references, so a new result object counts as changed even when its
            // contents equal the old one.
            boolean changed = latest != this.before.element;
            if (changed && latest != null) {
                Long latestGeneration = latest.stateVersion;
                // && binds tighter than ||: a result shows if it has no version, or if it has the
                // current version and the same via-server flag.
                if (latestGeneration == null || latestGeneration.longValue() == generation && latest.viaServer == viaServer) {
                    SettingsUi.showCheckResult(shown, shownAtMs, headline, details, footer, latest);
                }
            }
            // A changed result ends the wait even when the check above did not show it; for
            // example, a request at 1 000 ms seen at 11 001 ms gives 10 001 > 10 000 and times
            // out.
            if (changed || SystemClock.elapsedRealtime() - pendingSinceMs.element > 10000L) {
                pendingSinceMs.element = 0L;
                this.button.setEnabled(true);
            }
        }
        return Unit.INSTANCE;
    }
}
