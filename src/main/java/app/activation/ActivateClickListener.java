package app.activation;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.wiring.BoundCallback;
import app.vpn.tunnel.BackgroundJob;

/**
 * Holds the views and shared state of the activation screen so that a click can pass them all to
 * ActivationUi.startActivation.
 */
public final class ActivateClickListener implements View.OnClickListener {
    public final ServiceContext registration;
    public final KeyFileStore keys;
    public final z.l_2 busy;
    public final Button enableExitButton;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final TextView lastView;
    public final Activity activity;
    public final z.l_2 keyMissing;
    public final y.a_2 changed;
    public final z.o_2 shownState;
    public final TextView statusView;
    public final TextView deviceView;
    public final z.l_2 cancelOffered;
    public final y.a_2 mayCancel;
    public final TextView cancelHint;
    public final y.a_2 exitRunning;

    public ActivateClickListener(ServiceContext registration, KeyFileStore keys, z.l_2 busy,
                             Button enableExitButton, EditText codeInput, Button activateButton,
                             Button newKeyButton, Button cancelButton, Button forgetButton,
                             TextView lastView, Activity activity, z.l_2 keyMissing,
                             BoundCallback changed, z.o_2 shownState, TextView statusView,
                             TextView deviceView, z.l_2 cancelOffered, BoundCallback mayCancel,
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

    /**
     * Each click builds a new BackgroundJob around the same registration and key store.
     */
    @Override
    public final void onClick(View view) {
        ServiceContext registration = this.registration;
        g0.x_2.l(registration, "$registration");
        KeyFileStore keys = this.keys;
        g0.x_2.l(keys, "$keys");
        z.l_2 busy;
        g0.x_2.l(busy = this.busy, "$busy");
        Button enableExitButton;
        g0.x_2.l(enableExitButton = this.enableExitButton, "$enableExit");
        EditText codeInput;
        g0.x_2.l(codeInput = this.codeInput, "$code");
        Button activateButton;
        g0.x_2.l(activateButton = this.activateButton, "$activate");
        Button newKeyButton;
        g0.x_2.l(newKeyButton = this.newKeyButton, "$newKey");
        Button cancelButton;
        g0.x_2.l(cancelButton = this.cancelButton, "$cancel");
        Button forgetButton;
        g0.x_2.l(forgetButton = this.forgetButton, "$forget");
        TextView lastView;
        g0.x_2.l(lastView = this.lastView, "$last");
        Activity activity;
        g0.x_2.l(activity = this.activity, "$activity");
        z.l_2 keyMissing;
        g0.x_2.l(keyMissing = this.keyMissing, "$keyMissing");
        y.a_2 changed;
        g0.x_2.l(changed = this.changed, "$changed");
        z.o_2 shownState;
        g0.x_2.l(shownState = this.shownState, "$shownState");
        TextView statusView;
        g0.x_2.l(statusView = this.statusView, "$status");
        TextView deviceView;
        TextView deviceTextView = deviceView = this.deviceView;
        g0.x_2.l(deviceView, "$device");
        z.l_2 cancelOffered;
        g0.x_2.l(cancelOffered = this.cancelOffered, "$cancelOffered");
        y.a_2 mayCancel = this.mayCancel;
        g0.x_2.l(mayCancel, "$mayCancel");
        TextView cancelHint = this.cancelHint;
        g0.x_2.l(cancelHint, "$cancelHint");
        y.a_2 exitRunning;
        g0.x_2.l(exitRunning = this.exitRunning, "$exitRunning");
        
        MessageFormatter checkInfo = MessageFormatter.CHECK_INFO;
        
        // startActivation takes these arguments in a different order from the constructor. Several
        // share a type: five Buttons, four TextViews, three z.l_2 and three y.a_2. A swapped pair
        // still compiles, so match each argument by name.
        ActivationUi.startActivation(
                activity, enableExitButton, activateButton, newKeyButton, cancelButton, 
                forgetButton, codeInput, lastView, statusView, deviceTextView, cancelHint, 
                registration, changed, mayCancel, exitRunning, 
                new BackgroundJob(5, registration, keys), 
                checkInfo, busy, keyMissing, cancelOffered, shownState
        );
    }
}
