/*
 * Callback that dismisses the check UI. It clears any shown result, sets the request timestamp to
 * 0 and turns the button back on. This undoes what the check-button click sets up. After it runs,
 * a refresh finds nothing pending.
 */
package app.shield;

import android.widget.Button;
import android.widget.TextView;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class ProtectionHide extends FunctionReferenceImpl implements Function0 {
    public final LongRef askedAtMs;

    public final Button button;

    public final ObjectRef shown;

    public final LongRef shownAtMs;

    public final TextView headline;

    public final TextView details;

    public final TextView footer;

    public ProtectionHide(LongRef askedAtMs, Button button, ObjectRef shown, LongRef shownAtMs, TextView headline, TextView details, TextView footer) {
        // The arguments describe the referenced zero-argument function for Kotlin reference
        // equality and display; invoke alone does the work.
        super(0, SettingsUi.class, "hide", "attach$hide(Lkotlin/jvm/internal/Ref$LongRef;Landroid/widget/Button;Lkotlin/jvm/internal/Ref$ObjectRef;Lkotlin/jvm/internal/Ref$LongRef;Landroid/widget/TextView;Landroid/widget/TextView;Landroid/widget/TextView;)V", 0);
        this.askedAtMs = askedAtMs;
        this.button = button;
        this.shown = shown;
        this.shownAtMs = shownAtMs;
        this.headline = headline;
        this.details = details;
        this.footer = footer;
    }

    @Override
    public final Object invoke() {
        // A null result clears the headline, details and footer through the shared display helper.
        SettingsUi.showCheckResult(this.shown, this.shownAtMs, this.headline, this.details, this.footer, null);
        // 0 is the "nothing pending" marker; a later refresh skips its pending branch while the
        // value stays 0.
        this.askedAtMs.element = 0L;
        this.button.setEnabled(true);
        return Unit.INSTANCE;
    }
}
