package app.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.functions.Supplier;
import coroutines.core.Checks;

/**
 * One listener for two clicks, chosen by kind. Kind 0 shows the privacy dialog on an Activity
 * target. Any other kind triggers a Supplier target.
 */
public final class DialogClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                // The cast fails with ClassCastException if target's type does not match kind.
                Activity activity = (Activity) obj;
                Checks.requireNotNull(activity, "$activity");
                new AlertDialog.Builder(activity).setTitle("Co o tobě server ví").setMessage(PrivacyText.message).setPositiveButton("Zavřít", null).show();
                return;
            default:
                Supplier supplier = (Supplier) obj;
                Checks.requireNotNull(supplier, "$tapExit");
                supplier.trigger();
                return;
        }
    }
}
