/*
 * Turns a dialog's confirming click into one run of the activation screen. Each public constructor
 * fixes the action and message formatter for its dialog, and onClick passes them, with the views
 * and state holders, to ActivationUi.startActivation. The BooleanRef and ObjectRef fields are
 * mutable holders, so what the run writes into them is seen by every other holder of the same
 * refs.
 */
package app.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.vpn.tunnel.BackgroundJob;
import app.wiring.BoundCallback;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * The confirming button of the cancel and forget dialogs: starts the run with the screen's views
 * and shared state. Cancel asks the server to delete the activation, and only while mayCancel
 * allows it; forget clears an unreadable activation on this phone alone.
 */
public final class RegistrationClickListener implements DialogInterface.OnClickListener {
    /**
     * Fixed by the public constructor used: for cancel, a BackgroundJob over mayCancel and
     * registration; for forget, a BoundCallback over registration.
     */
    public final Function0 action;
    /**
     * For cancel, a function reference to ActivationMessages.messageFor(BaseState); for forget,
     * MessageFormatter.FORGET_TEXT.
     */
    public final Function1 formatter;
    public final Activity activity;
    public final ServiceContext registration;
    /**
     * These holders are shared by reference and never copied here, so setting, for example,
     * busy.element during a run changes it for every listener given the same ref.
     */
    public final BooleanRef busy;
    public final BooleanRef keyMissing;
    public final BooleanRef cancelOffered;
    public final ObjectRef shownState;
    public final Button enableExitButton;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final EditText codeInput;
    public final TextView lastView;
    public final TextView statusView;
    public final TextView deviceView;
    public final TextView cancelHint;
    public final Function0 changed;
    public final Function0 mayCancel;
    public final Function0 exitRunning;

    /** Cancel: a null result (mayCancel refused) shows why the cancel did not run. */
    public RegistrationClickListener(Function0 mayCancel, ServiceContext registration, BooleanRef busy, Button enableExitButton, EditText codeInput, Button activateButton, Button newKeyButton, Button cancelButton, Button forgetButton, TextView lastView, Activity activity, BooleanRef keyMissing, Function0 changed, ObjectRef shownState, TextView statusView, TextView deviceView, BooleanRef cancelOffered, TextView cancelHint, Function0 exitRunning) {
        this(new BackgroundJob(6, mayCancel, registration), new DisableMessageFn(1, ActivationMessages.INSTANCE, ActivationMessages.class, "messageFor", "messageFor(Lapp/activation/BaseState;)Ljava/lang/String;"), activity, registration, busy, keyMissing, cancelOffered, shownState, enableExitButton, activateButton, newKeyButton, cancelButton, forgetButton, codeInput, lastView, statusView, deviceView, cancelHint, changed, mayCancel, exitRunning);
    }

    /** Forget. */
    public RegistrationClickListener(ServiceContext registration, BooleanRef busy, Button enableExitButton, EditText codeInput, Button activateButton, Button newKeyButton, Button cancelButton, Button forgetButton, TextView lastView, Activity activity, BooleanRef keyMissing, Function0 changed, ObjectRef shownState, TextView statusView, TextView deviceView, BooleanRef cancelOffered, Function0 mayCancel, TextView cancelHint, Function0 exitRunning) {
        // The first parameter tells this overload apart from the cancel one: ServiceContext here,
        // Function0 mayCancel there. mayCancel is still stored and handed to the run, even though
        // this action is built without it.
        this(new BoundCallback(6, registration), MessageFormatter.FORGET_TEXT, activity, registration, busy, keyMissing, cancelOffered, shownState, enableExitButton, activateButton, newKeyButton, cancelButton, forgetButton, codeInput, lastView, statusView, deviceView, cancelHint, changed, mayCancel, exitRunning);
    }

    /**
     * Private, so action and formatter can only come from one of the two pairings above.
     */
    private RegistrationClickListener(Function0 action, Function1 formatter, Activity activity, ServiceContext registration, BooleanRef busy, BooleanRef keyMissing, BooleanRef cancelOffered, ObjectRef shownState, Button enableExitButton, Button activateButton, Button newKeyButton, Button cancelButton, Button forgetButton, EditText codeInput, TextView lastView, TextView statusView, TextView deviceView, TextView cancelHint, Function0 changed, Function0 mayCancel, Function0 exitRunning) {
        this.action = action;
        this.formatter = formatter;
        this.activity = activity;
        this.registration = registration;
        this.busy = busy;
        this.keyMissing = keyMissing;
        this.cancelOffered = cancelOffered;
        this.shownState = shownState;
        this.enableExitButton = enableExitButton;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.codeInput = codeInput;
        this.lastView = lastView;
        this.statusView = statusView;
        this.deviceView = deviceView;
        this.cancelHint = cancelHint;
        this.changed = changed;
        this.mayCancel = mayCancel;
        this.exitRunning = exitRunning;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is ignored, so the listener starts the same run for any button it is set on.
        // Arguments follow startActivation's order, which differs from the constructors' order, so
        // a new field needs matching positions in both.
        ActivationUi.startActivation(activity, enableExitButton, activateButton, newKeyButton, cancelButton, forgetButton, codeInput, lastView, statusView, deviceView, cancelHint, registration, changed, mayCancel, exitRunning, action, formatter, busy, keyMissing, cancelOffered, shownState);
    }
}
