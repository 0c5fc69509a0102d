package app.activation;

import android.widget.Button;
import android.widget.TextView;
import app.wiring.BoundCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Ref;

/**
 * Captures the controls and flags that ActivationUi.refreshButtons needs, so the button refresh
 * can run later as a no-argument callback. The argument order in invoke() must stay aligned with
 * refreshButtons: the may-cancel check first, then cancel controls, the shown status, exit controls,
 * and finally the activate, new-key and forget buttons.
 */
public final class ShowModesAction extends FunctionReferenceImpl implements Function0 {
    public final Function0 mayCancel;
    public final Button cancelButton;
    public final Ref.BooleanRef busy;
    public final TextView cancelHint;
    public final Ref.BooleanRef cancelOffered;
    public final Ref.ObjectRef shownState;
    public final Button enableExitButton;
    public final Function0 exitRunning;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button forgetButton;

    public ShowModesAction(BoundCallback mayCancel, Button cancelButton, Ref.BooleanRef busy, TextView cancelHint, Ref.BooleanRef cancelOffered, Ref.ObjectRef shownState, Button enableExitButton, BoundCallback exitRunning, Button activateButton, Button newKeyButton, Button forgetButton) {
        super(0, ActivationUi.class, "showModes", "attach$showModes(Lkotlin/jvm/functions/Function0;Landroid/widget/Button;Lkotlin/jvm/internal/Ref$BooleanRef;Landroid/widget/TextView;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$ObjectRef;Landroid/widget/Button;Lkotlin/jvm/functions/Function0;Landroid/widget/Button;Landroid/widget/Button;Landroid/widget/Button;)V", 0);
        this.mayCancel = mayCancel;
        this.cancelButton = cancelButton;
        this.busy = busy;
        this.cancelHint = cancelHint;
        this.cancelOffered = cancelOffered;
        this.shownState = shownState;
        this.enableExitButton = enableExitButton;
        this.exitRunning = exitRunning;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.forgetButton = forgetButton;
    }

    @Override
    public final Object invoke() {
        ActivationUi.refreshButtons(this.mayCancel, this.cancelButton, this.busy, this.cancelHint, this.cancelOffered, this.shownState, this.enableExitButton, this.exitRunning, this.activateButton, this.newKeyButton, this.forgetButton);
        return Unit.INSTANCE;
    }
}
