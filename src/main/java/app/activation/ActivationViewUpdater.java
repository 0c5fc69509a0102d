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
    public final Button activateButton;
    public final EditText codeInput;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final Button enableExitButton;
    public final TextView lastView;
    public final ServiceContext serviceContext;
    public final Activity activity;
    public final BooleanRef keyMissing;
    public final Function0 canActivate;
    public final ObjectRef status;
    public final TextView statusView;
    public final TextView deviceView;
    public final BooleanRef cancelOffered;
    public final Function0 cancelAllowed;
    public final TextView hintView;
    public final Function0 exitAllowed;
    public final BooleanRef busy;

    /**
     * Keeps the widgets and shared refs so a later invoke can start a run. The BoundCallback
     * arguments are stored as Suppliers.
     */
    public ActivationViewUpdater(
        Activity activity,
        ServiceContext serviceContext,
        BooleanRef busy,
        Button activateButton,
        EditText codeInput,
        Button newKeyButton,
        Button cancelButton,
        Button forgetButton,
        Button enableExitButton,
        TextView lastView,
        BooleanRef keyMissing,
        BoundCallback canActivate,
        ObjectRef status,
        TextView statusView,
        TextView deviceView,
        BooleanRef cancelOffered,
        BoundCallback cancelAllowed,
        TextView hintView,
        BoundCallback exitAllowed
    ) {
        super(0);
        // busy is shared with the screen, and startActivation sets it to true before any work is
        // queued.
        this.busy = busy;
        this.activateButton = activateButton;
        this.codeInput = codeInput;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.enableExitButton = enableExitButton;
        this.lastView = lastView;
        this.serviceContext = serviceContext;
        this.activity = activity;
        this.keyMissing = keyMissing;
        this.canActivate = canActivate;
        this.status = status;
        this.statusView = statusView;
        this.deviceView = deviceView;
        this.cancelOffered = cancelOffered;
        this.cancelAllowed = cancelAllowed;
        this.hintView = hintView;
        this.exitAllowed = exitAllowed;
    }

    /**
     * canActivate goes into startActivation's clearView slot. Null goes into refreshView, so
     * lastView keeps its text. Errors are formatted by MessageFormatter.ERROR_TEXT. codeInput
     * moves after the buttons in this argument order.
     */
    @Override
    public final Object invoke() {
        ActivationUi.startActivation(
            activity,
            activateButton,
            newKeyButton,
            cancelButton,
            forgetButton,
            enableExitButton,
            codeInput,
            lastView,
            statusView,
            deviceView,
            hintView,
            serviceContext,
            canActivate,
            cancelAllowed,
            exitAllowed,
            null,
            MessageFormatter.ERROR_TEXT,
            busy,
            keyMissing,
            cancelOffered,
            status
        );
        return Unit.INSTANCE;
    }
}
