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
 * refreshButtons: the busy check first, then cancel controls, the observed status, exit controls,
 * and finally the activate, new-key and remove buttons.
 */
public final class ShowModesAction extends FunctionReferenceImpl implements Function0 {
    public final Function0 isBusy;
    public final Button cancelButton;
    public final Ref.BooleanRef busy;
    public final TextView cancelHint;
    public final Ref.BooleanRef cancelOffered;
    public final Ref.ObjectRef observed;
    public final Button enableExitButton;
    public final Function0 stillWaiting;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button removeButton;

    public ShowModesAction(BoundCallback boundCallback, Button button, Ref.BooleanRef booleanRef, TextView textView, Ref.BooleanRef booleanRef2, Ref.ObjectRef objectRef, Button button2, BoundCallback boundCallback2, Button button3, Button button4, Button button5) {
        super(0, ActivationUi.class, "showModes", "attach$showModes(Lkotlin/jvm/functions/Function0;Landroid/widget/Button;Lkotlin/jvm/internal/Ref$BooleanRef;Landroid/widget/TextView;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$ObjectRef;Landroid/widget/Button;Lkotlin/jvm/functions/Function0;Landroid/widget/Button;Landroid/widget/Button;Landroid/widget/Button;)V", 0);
        this.isBusy = boundCallback;
        this.cancelButton = button;
        this.busy = booleanRef;
        this.cancelHint = textView;
        this.cancelOffered = booleanRef2;
        this.observed = objectRef;
        this.enableExitButton = button2;
        this.stillWaiting = boundCallback2;
        this.activateButton = button3;
        this.newKeyButton = button4;
        this.removeButton = button5;
    }

    @Override
    public final Object invoke() {
        ActivationUi.refreshButtons(this.isBusy, this.cancelButton, this.busy, this.cancelHint, this.cancelOffered, this.observed, this.enableExitButton, this.stillWaiting, this.activateButton, this.newKeyButton, this.removeButton);
        return Unit.INSTANCE;
    }
}
