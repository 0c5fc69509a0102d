package app.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * One listener for two clicks, chosen by kind. Kind 0 shows the privacy dialog on an Activity
 * target. Any other kind invokes a Function0 target.
 */
public final class DialogClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                // The cast fails with ClassCastException if target's type does not match kind.
                Activity activity = (Activity) obj;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                new AlertDialog.Builder(activity).setTitle("Co o tobě server ví").setMessage(PrivacyText.message).setPositiveButton("Zavřít", null).show();
                return;
            default:
                Function0 tapExit = (Function0) obj;
                Intrinsics.checkNotNullParameter(tapExit, "$tapExit");
                tapExit.invoke();
                return;
        }
    }
}
