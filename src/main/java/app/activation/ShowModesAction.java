package app.activation;

import android.widget.Button;
import android.widget.TextView;
import app.wiring.BoundCallback;

/**
 * Captures the controls and flags that ActivationUi.refreshButtons needs, so the button refresh
 * can run later as a no-argument callback. The argument order in e() must stay aligned with
 * refreshButtons: the busy check first, then cancel controls, the observed status, exit controls,
 * and finally the activate, new-key and remove buttons.
 */
public final class ShowModesAction extends z.g_2 implements y.a_2 {
    public final y.a_2 isBusy;
    public final Button cancelButton;
    public final z.l_2 busy;
    public final TextView cancelHint;
    public final z.l_2 cancelOffered;
    public final z.o_2 observed;
    public final Button enableExitButton;
    public final y.a_2 stillWaiting;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button removeButton;

    public ShowModesAction(BoundCallback boundCallback, Button button, z.l_2 booleanRef, TextView textView, z.l_2 booleanRef2, z.o_2 objectRef, Button button2, BoundCallback boundCallback2, Button button3, Button button4, Button button5) {
        super(0, z.h_2.class, "showModes", "attach$showModes(Lkotlin/jvm/functions/Function0;Landroid/widget/Button;Lkotlin/jvm/internal/Ref$BooleanRef;Landroid/widget/TextView;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$ObjectRef;Landroid/widget/Button;Lkotlin/jvm/functions/Function0;Landroid/widget/Button;Landroid/widget/Button;Landroid/widget/Button;)V", 0);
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
    public final Object e() {
        ActivationUi.refreshButtons(this.isBusy, this.cancelButton, this.busy, this.cancelHint, this.cancelOffered, this.observed, this.enableExitButton, this.stillWaiting, this.activateButton, this.newKeyButton, this.removeButton);
        return n.i_2.a;
    }
}
