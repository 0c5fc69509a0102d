/*
 * A zero-argument function object that captures the activation screen's widgets, the shared refs
 * and three callbacks. Each invoke starts a new activation run through
 * ActivationUi.startActivation. The refs are shared objects, so any run and any other holder of
 * the same refs sees values written to busy, keyMissing, cancelOffered or shownState.
 */
package app.activation;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.wiring.BoundCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/** Starts an activation run from the screen's widgets and shared state. */
public final class ActivationViewUpdater extends Lambda implements Function0 {
    public final Button enableExitButton;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final TextView lastView;
    public final ServiceContext registration;
    public final Activity activity;
    public final BooleanRef keyMissing;
    public final Function0 changed;
    public final ObjectRef shownState;
    public final TextView statusView;
    public final TextView deviceView;
    public final BooleanRef cancelOffered;
    public final Function0 mayCancel;
    public final TextView cancelHint;
    public final Function0 exitRunning;
    public final BooleanRef busy;

    /**
     * The BoundCallback arguments are stored in Function0 fields, so BoundCallback must implement
     * Function0 for these assignments to compile.
     */
    public ActivationViewUpdater(
        Activity activity,
        ServiceContext registration,
        BooleanRef busy,
        Button enableExitButton,
        EditText codeInput,
        Button activateButton,
        Button newKeyButton,
        Button cancelButton,
        Button forgetButton,
        TextView lastView,
        BooleanRef keyMissing,
        BoundCallback changed,
        ObjectRef shownState,
        TextView statusView,
        TextView deviceView,
        BooleanRef cancelOffered,
        BoundCallback mayCancel,
        TextView cancelHint,
        BoundCallback exitRunning
    ) {
        // Arity 0 tells the Lambda base that this function takes no arguments.
        super(0);
        this.busy = busy;
        this.enableExitButton = enableExitButton;
        this.codeInput = codeInput;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.lastView = lastView;
        this.registration = registration;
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
     * Null goes into startActivation's action slot, so no action runs and
     * lastView keeps its text. Errors are formatted by MessageFormatter.ERROR_TEXT. codeInput
     * moves after the buttons in this argument order.
     */
    @Override
    public final Object invoke() {
        // Five parameters are Buttons and four are TextViews, so swapping two of the same type
        // still compiles but wires the wrong widget. Each argument here has to line up with
        // startActivation's parameter of the matching role.
        ActivationUi.startActivation(
            activity,
            enableExitButton,
            activateButton,
            newKeyButton,
            cancelButton,
            forgetButton,
            codeInput,
            lastView,
            statusView,
            deviceView,
            cancelHint,
            registration,
            changed,
            mayCancel,
            exitRunning,
            null,
            MessageFormatter.ERROR_TEXT,
            busy,
            keyMissing,
            cancelOffered,
            shownState
        );
        // The run happens only as a side effect, so the result is Unit.
        return Unit.INSTANCE;
    }
}
