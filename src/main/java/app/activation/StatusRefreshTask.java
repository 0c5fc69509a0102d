/*
 * Works out the registration status for the activation screen and hands the result to an
 * ActivationScreenUpdater posted to the UI thread. run first invokes the optional action, then
 * reads the device public key and the stored outcome from registration, and compares them to pick
 * a status. The key and storage reads happen on whichever thread calls run. Every view change is
 * left to the updater, which receives the same views, callbacks and shared Ref boxes this task was
 * built with. The task keeps no result between runs.
 */
package app.activation;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Reads the current registration status and posts a screen update to the UI thread.
 */
public final class StatusRefreshTask implements Runnable {
    /**
     * action may be null; when present, its BaseState result is passed to the updater as last.
     */
    public final Function0 action;
    public final ServiceContext registration;
    public final Activity activity;
    public final Ref.BooleanRef busy;
    public final Ref.BooleanRef keyMissing;
    public final TextView lastView;
    /**
     * line is a one-argument function passed straight through to the updater; this class never
     * calls it.
     */
    public final Function1 line;
    public final Function0 changed;
    public final Ref.ObjectRef shownState;
    public final TextView statusView;
    public final TextView deviceView;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final Ref.BooleanRef cancelOffered;
    public final Function0 mayCancel;
    public final TextView cancelHint;
    public final Button enableExitButton;
    public final Function0 exitRunning;

    /**
     * The constructor stores every argument as given. Null checks on every field except action
     * happen at the start of run.
     */
    public StatusRefreshTask(Activity activity, Button activateButton, Button newKeyButton,
                                   Button cancelButton, Button forgetButton, Button enableExitButton,
                                   EditText codeInput, TextView lastView, TextView statusView,
                                   TextView deviceView, TextView cancelHint, ServiceContext registration,
                                   Function0 action, Function0 changed, Function0 mayCancel,
                                   Function0 exitRunning, Function1 line, Ref.BooleanRef busy,
                                   Ref.BooleanRef keyMissing, Ref.BooleanRef cancelOffered, Ref.ObjectRef shownState) {
        this.action = action;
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

    @Override
    public final void run() {
        Function0 action = this.action;
        ServiceContext registration = this.registration;
        Intrinsics.checkNotNullParameter(registration, "$registration");
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Ref.BooleanRef busy = this.busy;
        Intrinsics.checkNotNullParameter(busy, "$busy");
        Ref.BooleanRef keyMissing = this.keyMissing;
        Intrinsics.checkNotNullParameter(keyMissing, "$keyMissing");
        TextView lastView = this.lastView;
        Intrinsics.checkNotNullParameter(lastView, "$last");
        Function1 line = this.line;
        Intrinsics.checkNotNullParameter(line, "$line");
        Function0 changed = this.changed;
        Intrinsics.checkNotNullParameter(changed, "$changed");
        Ref.ObjectRef shownState = this.shownState;
        Intrinsics.checkNotNullParameter(shownState, "$shownState");
        TextView statusView = this.statusView;
        Intrinsics.checkNotNullParameter(statusView, "$status");
        TextView deviceView = this.deviceView;
        Intrinsics.checkNotNullParameter(deviceView, "$device");
        EditText codeInput = this.codeInput;
        Intrinsics.checkNotNullParameter(codeInput, "$code");
        Button activateButton = this.activateButton;
        Intrinsics.checkNotNullParameter(activateButton, "$activate");
        Button newKeyButton = this.newKeyButton;
        Intrinsics.checkNotNullParameter(newKeyButton, "$newKey");
        Button cancelButton = this.cancelButton;
        Intrinsics.checkNotNullParameter(cancelButton, "$cancel");
        Button forgetButton = this.forgetButton;
        Intrinsics.checkNotNullParameter(forgetButton, "$forget");
        Ref.BooleanRef cancelOffered = this.cancelOffered;
        Intrinsics.checkNotNullParameter(cancelOffered, "$cancelOffered");
        Function0 mayCancel = this.mayCancel;
        Intrinsics.checkNotNullParameter(mayCancel, "$mayCancel");
        TextView cancelHint = this.cancelHint;
        Intrinsics.checkNotNullParameter(cancelHint, "$cancelHint");
        Button enableExitButton = this.enableExitButton;
        Intrinsics.checkNotNullParameter(enableExitButton, "$enableExit");
        Function0 exitRunning = this.exitRunning;
        Intrinsics.checkNotNullParameter(exitRunning, "$exitRunning");

        // Stays null when no action was passed.
        BaseState last = action != null ? (BaseState) action.invoke() : null;
        // The current public key is read once here and compared with the stored one below. A
        // stored record written under a different key shows as keyMismatch.
        String publicKey = (String) registration.publicKey.invoke();
        // The three sentinel outcomes are matched by equality first; only after that is the
        // outcome tested against the two record types.
        Outcome outcome = registration.store.load();
        
        StatusBase status;
        if (Intrinsics.areEqual(outcome, InstanceHolder.notRegistered)) {
            status = StatusType.notRegistered;
        } else if (Intrinsics.areEqual(outcome, PairHolder.storageUnavailable)) {
            status = StatusType.storageUnavailable;
        } else if (Intrinsics.areEqual(outcome, PairHolder.unreadable)) {
            status = StatusType.unreadable;
        } else if (outcome instanceof NamedTimestamp) {
            // A pending record counts as pending only if its devicePublicKey equals the current
            // key; otherwise it is keyMismatch.
            status = Intrinsics.areEqual(((NamedTimestamp) outcome).devicePublicKey, publicKey) ? StatusType.pending : StatusType.keyMismatch;
        } else if (outcome instanceof ResultFailure) {
            ResultFailure registered = (ResultFailure) outcome;
            // For a registered record, the stored key is the second half of its registration pair
            // and the DeviceConfig is the first half. A matching key yields a DelayState that
            // carries that config's deviceId.
            if (Intrinsics.areEqual((String) registered.registration.second, publicKey)) {
                status = new DelayState(((DeviceConfig) registered.registration.first).deviceId);
            } else {
                status = StatusType.keyMismatch;
            }
        } else {
            // Any other Outcome type throws NoWhenBranchMatchedException rather than falling back
            // to a default status.
            throw new NoWhenBranchMatchedException();
        }

        // The updater gets both action and its result last, plus the chosen status. It is built on
        // the calling thread, but it does its work on the UI thread.
        ActivationScreenUpdater updater = new ActivationScreenUpdater(
                activity, busy, action, keyMissing, last, lastView, line, status, changed,
                shownState, statusView, deviceView, codeInput, activateButton, newKeyButton,
                cancelButton, forgetButton, cancelOffered, mayCancel, cancelHint, enableExitButton,
                exitRunning
        );
        
        // runOnUiThread runs the updater at once when already on the UI thread and posts it
        // otherwise. A worker thread calling run therefore returns without waiting for the screen
        // to change.
        activity.runOnUiThread(updater);
    }
}
