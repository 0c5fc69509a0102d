package app.activation;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Reads the current registration status and posts a screen update to the UI thread.
 */
public final class StatusRefreshTask implements Runnable {
    public final y.a_2 lastResult;
    public final ServiceContext registration;
    public final Activity activity;
    public final z.l_2 busy;
    public final z.l_2 keyMissing;
    public final TextView lastView;
    public final y.l_2 line;
    public final y.a_2 changed;
    public final z.o_2 shownState;
    public final TextView statusView;
    public final TextView deviceView;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final z.l_2 cancelOffered;
    public final y.a_2 mayCancel;
    public final TextView cancelHint;
    public final Button enableExitButton;
    public final y.a_2 exitRunning;

    public StatusRefreshTask(Activity activity, Button activateButton, Button newKeyButton,
                                   Button cancelButton, Button forgetButton, Button enableExitButton,
                                   EditText codeInput, TextView lastView, TextView statusView,
                                   TextView deviceView, TextView cancelHint, ServiceContext registration,
                                   y.a_2 lastResult, y.a_2 changed, y.a_2 mayCancel,
                                   y.a_2 exitRunning, y.l_2 line, z.l_2 busy,
                                   z.l_2 keyMissing, z.l_2 cancelOffered, z.o_2 shownState) {
        this.lastResult = lastResult;
        this.registration = registration;
        this.activity = activity;
        this.busy = busy;
        this.keyMissing = keyMissing;
        this.lastView = lastView;
        this.line = line;
        this.changed = changed;
        this.shownState = shownState;
        this.statusView = statusView;
        this.deviceView = deviceView;
        this.codeInput = codeInput;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.cancelOffered = cancelOffered;
        this.mayCancel = mayCancel;
        this.cancelHint = cancelHint;
        this.enableExitButton = enableExitButton;
        this.exitRunning = exitRunning;
    }

    /**
     * Reads the file here and touches no view. All view changes happen in the updater posted at
     * the end.
     */
    @Override
    public final void run() {
        y.a_2 lastResult = this.lastResult;
        ServiceContext registration = this.registration;
        g0.x_2.l(registration, "$registration");
        Activity activity = this.activity;
        g0.x_2.l(activity, "$activity");
        z.l_2 busy = this.busy;
        g0.x_2.l(busy, "$busy");
        z.l_2 keyMissing = this.keyMissing;
        g0.x_2.l(keyMissing, "$keyMissing");
        TextView lastView = this.lastView;
        g0.x_2.l(lastView, "$last");
        y.l_2 line = this.line;
        g0.x_2.l(line, "$line");
        y.a_2 changed = this.changed;
        g0.x_2.l(changed, "$changed");
        z.o_2 shownState = this.shownState;
        g0.x_2.l(shownState, "$shownState");
        TextView statusView = this.statusView;
        g0.x_2.l(statusView, "$status");
        TextView deviceView = this.deviceView;
        g0.x_2.l(deviceView, "$device");
        EditText codeInput = this.codeInput;
        g0.x_2.l(codeInput, "$code");
        Button activateButton = this.activateButton;
        g0.x_2.l(activateButton, "$activate");
        Button newKeyButton = this.newKeyButton;
        g0.x_2.l(newKeyButton, "$newKey");
        Button cancelButton = this.cancelButton;
        g0.x_2.l(cancelButton, "$cancel");
        Button forgetButton = this.forgetButton;
        g0.x_2.l(forgetButton, "$forget");
        z.l_2 cancelOffered = this.cancelOffered;
        g0.x_2.l(cancelOffered, "$cancelOffered");
        y.a_2 mayCancel = this.mayCancel;
        g0.x_2.l(mayCancel, "$mayCancel");
        TextView cancelHint = this.cancelHint;
        g0.x_2.l(cancelHint, "$cancelHint");
        Button enableExitButton = this.enableExitButton;
        g0.x_2.l(enableExitButton, "$enableExit");
        y.a_2 exitRunning = this.exitRunning;
        g0.x_2.l(exitRunning, "$exitRunning");

        // Stays null when there is no earlier result holder.
        BaseState last = lastResult != null ? (BaseState) lastResult.e() : null;
        // The public key registration holds now, compared below with the key recorded in the file.
        String publicKey = (String) registration.listener.e();
        // Takes the tunnel file lock, so this can wait on a save in progress.
        Outcome outcome = registration.tunnel.load();
        
        StatusBase status;
        if (g0.x_2.d(outcome, InstanceHolder.instance)) {
            status = StatusType.notRegistered;
        } else if (g0.x_2.d(outcome, PairHolder.first)) {
            status = StatusType.storageUnavailable;
        } else if (g0.x_2.d(outcome, PairHolder.second)) {
            status = StatusType.unreadable;
        } else if (outcome instanceof NamedTimestamp) {
            // A pending file written for a different key is reported as a key mismatch, not as
            // pending.
            status = g0.x_2.d(((NamedTimestamp) outcome).name, publicKey) ? StatusType.pending : StatusType.keyMismatch;
        } else if (outcome instanceof ResultFailure) {
            ResultFailure failureResult = (ResultFailure) outcome;
            // The same rule applies to a registered file: the device id is shown only when the
            // stored key matches the current one.
            if (g0.x_2.d((String) failureResult.failure.second, publicKey)) {
                status = new DelayState(((DeviceConfig) failureResult.failure.first).deviceId);
            } else {
                status = StatusType.keyMismatch;
            }
        } else {
            // load returns only the three holder values or the two outcome kinds built by
            // readConfig, and all of them are matched above. A new Outcome kind ends here until it
            // gets its own branch.
            throw new n.b_2();
        }

        ActivationScreenUpdater updater = new ActivationScreenUpdater(
                activity, busy, lastResult, keyMissing, last, lastView, line, status, changed,
                shownState, statusView, deviceView, codeInput, activateButton, newKeyButton,
                cancelButton, forgetButton, cancelOffered, mayCancel, cancelHint, enableExitButton,
                exitRunning
        );
        
        // Views may only be changed on the UI thread, so the update is posted there.
        activity.runOnUiThread(updater);
    }
}
