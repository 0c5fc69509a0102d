/*
 * Handles a click on the activation control by checking that every captured view, store, callback
 * and shared flag is present and then handing them all to ActivationUi.startActivation, together
 * with a new BackgroundJob and the NEW_KEY_TEXT formatter. The listener keeps no state of its own.
 * The Ref boxes it holds are the same objects that other screen code holds, so any change
 * startActivation makes to busy, keyMissing, cancelOffered or shownState is seen there too.
 * Nothing runs until onClick, and each click repeats the whole hand-off.
 */
package app.activation;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.wiring.BoundCallback;
import app.vpn.tunnel.BackgroundJob;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ActivateClickListener implements View.OnClickListener {
    public final ServiceContext registration;
    public final KeyFileStore keys;
    /**
     * busy, keyMissing and cancelOffered are mutable boolean boxes shared by reference. The fields
     * cannot be reassigned, but the value inside each box can change between clicks.
     */
    public final Ref.BooleanRef busy;
    public final Button enableExitButton;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final TextView lastView;
    public final Activity activity;
    public final Ref.BooleanRef keyMissing;
    public final Function0 changed;
    /**
     * shownState is a shared object box whose element startActivation receives along with the
     * other shared flags; this class never reads or writes it.
     */
    public final Ref.ObjectRef shownState;
    public final TextView statusView;
    public final TextView deviceView;
    public final Ref.BooleanRef cancelOffered;
    public final Function0 mayCancel;
    public final TextView cancelHint;
    public final Function0 exitRunning;

    /**
     * changed, mayCancel and exitRunning arrive as BoundCallback but are stored as Function0, the
     * type startActivation takes. The constructor keeps every argument as given without checks;
     * the null checks happen on each click.
     */
    public ActivateClickListener(ServiceContext registration, KeyFileStore keys, Ref.BooleanRef busy,
                             Button enableExitButton, EditText codeInput, Button activateButton,
                             Button newKeyButton, Button cancelButton, Button forgetButton,
                             TextView lastView, Activity activity, Ref.BooleanRef keyMissing,
                             BoundCallback changed, Ref.ObjectRef shownState, TextView statusView,
                             TextView deviceView, Ref.BooleanRef cancelOffered, BoundCallback mayCancel,
                             TextView cancelHint, BoundCallback exitRunning) {
        this.registration = registration;
        this.keys = keys;
        this.busy = busy;
        this.enableExitButton = enableExitButton;
        this.codeInput = codeInput;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.lastView = lastView;
        this.activity = activity;
        this.keyMissing = keyMissing;
        this.changed = changed;
        this.shownState = shownState;
        this.statusView = statusView;
        this.deviceView = deviceView;
        this.cancelOffered = cancelOffered;
        this.mayCancel = mayCancel;
        this.cancelHint = cancelHint;
        this.exitRunning = exitRunning;
    }

    @Override
    public final void onClick(View view) {
        ServiceContext registration = this.registration;
        Intrinsics.checkNotNullParameter(registration, "$registration");
        KeyFileStore keys = this.keys;
        Intrinsics.checkNotNullParameter(keys, "$keys");
        Ref.BooleanRef busy;
        Intrinsics.checkNotNullParameter(busy = this.busy, "$busy");
        Button enableExitButton;
        Intrinsics.checkNotNullParameter(enableExitButton = this.enableExitButton, "$enableExit");
        EditText codeInput;
        Intrinsics.checkNotNullParameter(codeInput = this.codeInput, "$code");
        Button activateButton;
        Intrinsics.checkNotNullParameter(activateButton = this.activateButton, "$activate");
        Button newKeyButton;
        Intrinsics.checkNotNullParameter(newKeyButton = this.newKeyButton, "$newKey");
        Button cancelButton;
        Intrinsics.checkNotNullParameter(cancelButton = this.cancelButton, "$cancel");
        Button forgetButton;
        Intrinsics.checkNotNullParameter(forgetButton = this.forgetButton, "$forget");
        TextView lastView;
        Intrinsics.checkNotNullParameter(lastView = this.lastView, "$last");
        Activity activity;
        Intrinsics.checkNotNullParameter(activity = this.activity, "$activity");
        Ref.BooleanRef keyMissing;
        Intrinsics.checkNotNullParameter(keyMissing = this.keyMissing, "$keyMissing");
        Function0 changed;
        Intrinsics.checkNotNullParameter(changed = this.changed, "$changed");
        Ref.ObjectRef shownState;
        Intrinsics.checkNotNullParameter(shownState = this.shownState, "$shownState");
        TextView statusView;
        Intrinsics.checkNotNullParameter(statusView = this.statusView, "$status");
        TextView deviceView = this.deviceView;
        Intrinsics.checkNotNullParameter(deviceView, "$device");
        Ref.BooleanRef cancelOffered;
        Intrinsics.checkNotNullParameter(cancelOffered = this.cancelOffered, "$cancelOffered");
        Function0 mayCancel = this.mayCancel;
        Intrinsics.checkNotNullParameter(mayCancel, "$mayCancel");
        TextView cancelHint = this.cancelHint;
        Intrinsics.checkNotNullParameter(cancelHint, "$cancelHint");
        Function0 exitRunning;
        Intrinsics.checkNotNullParameter(exitRunning = this.exitRunning, "$exitRunning");
        
        // NEW_KEY_TEXT is used on every click. A new BackgroundJob is built from registration and
        // keys on each click, so no job object is reused between activations.
        MessageFormatter formatter = MessageFormatter.NEW_KEY_TEXT;
        
        // startActivation takes these arguments in a different order from the constructor. Several
        // share a type: five Buttons, four TextViews, three BooleanRefs and three Function0s. A swapped pair
        // still compiles, so match each argument by name.
        ActivationUi.startActivation(
                activity, enableExitButton, activateButton, newKeyButton, cancelButton, 
                forgetButton, codeInput, lastView, statusView, deviceView, cancelHint, 
                registration, changed, mayCancel, exitRunning, 
                new BackgroundJob(5, registration, keys), 
                formatter, busy, keyMissing, cancelOffered, shownState
        );
    }
}
