package app.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import app.vpn.tunnel.BackgroundJob;
import app.wiring.BoundCallback;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

/**
 * One listener for three buttons, chosen by mode. Mode 0 submits the activation code. Mode 1 asks
 * before cancelling the activation. Mode 2 asks before forgetting the activation on this phone.
 */
public final class ActivationClickHandler implements View.OnClickListener {
    public final TextView lastMessage;

    public final int mode;
    public final TextView statusText;
    public final EditText codeInput;
    public final ServiceContext registration;
    public final BooleanRef busy;
    public final Button enableExitButton;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final Activity activity;
    public final BooleanRef keyMissing;
    public final Function0 cancelAction;
    public final ObjectRef shownState;
    public final TextView deviceText;
    public final BooleanRef cancelOffered;
    public final Function0 mayCancel;
    public final TextView cancelHint;
    public final Function0 exitRunning;

    /**
     * Sets mode 0. All three constructors take the same types in different orders, so swapped
     * arguments of the same type still compile.
     */
    public ActivationClickHandler(TextView textView, TextView textView2, EditText editText, ServiceContext serviceContext, BooleanRef booleanRef, Button button, Button button2, Button button3, Button button4, Button button5, Activity activity, BooleanRef booleanRef2, BoundCallback supplier, ObjectRef objectRef, TextView textView3, BooleanRef booleanRef3, BoundCallback supplier2, TextView textView4, BoundCallback supplier3) {
        this.mode = 0;
        this.lastMessage = textView;
        this.statusText = textView2;
        this.codeInput = editText;
        this.registration = serviceContext;
        this.busy = booleanRef;
        this.enableExitButton = button;
        this.activateButton = button2;
        this.newKeyButton = button3;
        this.cancelButton = button4;
        this.forgetButton = button5;
        this.activity = activity;
        this.keyMissing = booleanRef2;
        this.cancelAction = supplier;
        this.shownState = objectRef;
        this.deviceText = textView3;
        this.cancelOffered = booleanRef3;
        this.mayCancel = supplier2;
        this.cancelHint = textView4;
        this.exitRunning = supplier3;
    }

    /**
     * Sets mode 2; the Activity comes first and lastMessage comes eleventh.
     */
    public ActivationClickHandler(Activity activity, ServiceContext serviceContext, BooleanRef booleanRef, Button button, EditText editText, Button button2, Button button3, Button button4, Button button5, TextView textView, BooleanRef booleanRef2, BoundCallback supplier2, ObjectRef objectRef, TextView textView2, TextView textView3, BooleanRef booleanRef3, BoundCallback supplier3, TextView textView4, BoundCallback supplier4) {
        this.mode = 2;
        this.activity = activity;
        this.registration = serviceContext;
        this.busy = booleanRef;
        this.enableExitButton = button;
        this.codeInput = editText;
        this.activateButton = button2;
        this.newKeyButton = button3;
        this.cancelButton = button4;
        this.forgetButton = button5;
        this.lastMessage = textView;
        this.keyMissing = booleanRef2;
        this.cancelAction = supplier2;
        this.shownState = objectRef;
        this.statusText = textView2;
        this.deviceText = textView3;
        this.cancelOffered = booleanRef3;
        this.mayCancel = supplier3;
        this.cancelHint = textView4;
        this.exitRunning = supplier4;
    }

    /**
     * Sets mode 1. Each parameter fills the field it is assigned to below, whatever its name. The
     * second argument goes to cancelAction and the sixteenth to mayCancel.
     */
    public ActivationClickHandler(Activity activity, BoundCallback initialBrightness, ServiceContext serviceContext, BooleanRef booleanRef, Button button, EditText editText, Button button2, Button button3, Button button4, Button button5, TextView textView, BooleanRef booleanRef2, BoundCallback boundCallback, ObjectRef objectRef, TextView textView2, TextView textView3, BooleanRef keyValid, TextView backPressed, BoundCallback mode) {
        this.mode = 1;
        this.activity = activity;
        this.cancelAction = initialBrightness;
        this.registration = serviceContext;
        this.busy = booleanRef;
        this.enableExitButton = button;
        this.codeInput = editText;
        this.activateButton = button2;
        this.newKeyButton = button3;
        this.cancelButton = button4;
        this.forgetButton = button5;
        this.lastMessage = textView;
        this.keyMissing = booleanRef2;
        this.mayCancel = boundCallback;
        this.shownState = objectRef;
        this.statusText = textView2;
        this.deviceText = textView3;
        this.cancelOffered = keyValid;
        this.cancelHint = backPressed;
        this.exitRunning = mode;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Function0 tapExit = this.exitRunning;
        TextView exitRunHint = this.cancelHint;
        Function0 mayExit = this.mayCancel;
        BooleanRef cancelWanted = this.cancelOffered;
        TextView canceledHint = this.deviceText;
        TextView busyWait = this.statusText;
        ObjectRef state = this.shownState;
        Function0 reset = this.cancelAction;
        int backPressed = this.mode;
        BooleanRef mode = this.keyMissing;
        TextView cancelCode = this.lastMessage;
        Button confirm = this.forgetButton;
        Button forgetAction = this.cancelButton;
        Button deactivate = this.newKeyButton;
        Button status = this.activateButton;
        Button forgetButton = this.enableExitButton;
        EditText mask = this.codeInput;
        BooleanRef cancelButton = this.busy;
        ServiceContext codeInput = this.registration;
        Activity activity = this.activity;
        switch (backPressed) {
            case 0:
                // Every reference is checked before any view is touched, so no dialog or text
                // change happens with a missing part.
                Intrinsics.checkNotNullParameter(cancelCode, "$last");
                Intrinsics.checkNotNullParameter(busyWait, "$status");
                Intrinsics.checkNotNullParameter(mask, "$code");
                Intrinsics.checkNotNullParameter(codeInput, "$registration");
                Intrinsics.checkNotNullParameter(cancelButton, "$busy");
                Intrinsics.checkNotNullParameter(forgetButton, "$enableExit");
                Intrinsics.checkNotNullParameter(status, "$activate");
                Intrinsics.checkNotNullParameter(deactivate, "$newKey");
                Intrinsics.checkNotNullParameter(forgetAction, "$cancel");
                Intrinsics.checkNotNullParameter(confirm, "$forget");
                Intrinsics.checkNotNullParameter(activity, "$activity");
                Intrinsics.checkNotNullParameter(mode, "$keyMissing");
                Intrinsics.checkNotNullParameter(reset, "$changed");
                Intrinsics.checkNotNullParameter(state, "$shownState");
                Intrinsics.checkNotNullParameter(canceledHint, "$device");
                Intrinsics.checkNotNullParameter(cancelWanted, "$cancelOffered");
                Intrinsics.checkNotNullParameter(mayExit, "$mayCancel");
                Intrinsics.checkNotNullParameter(exitRunHint, "$cancelHint");
                Intrinsics.checkNotNullParameter(tapExit, "$exitRunning");
                String s = mask.getText().toString();
                Intrinsics.checkNotNullParameter(s, "<this>");
                // a code made only of whitespace counts as no code; a real code clears the field
                boolean blank = true;
                // An empty string skips the scan and stays blank.
                if (s.length() != 0) {
                    // Covers every index of the text; for "ab" that is 0 then 1.
                    IntProgression indices = new IntRange(0, s.length() - 1);
                    if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                        IntProgressionIterator iterator = (IntProgressionIterator) indices.iterator();
                        while (iterator.hasNext()) {
                            char ch = s.charAt(iterator.nextInt());
                            // A character counts as blank if either test says so. A no-break space
                            // passes isSpaceChar but not isWhitespace.
                            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                                blank = false;
                                break;
                            }
                        }
                    }
                }
                String concat;
                if (blank) {
                    concat = null;
                } else {
                    // The field is cleared only for a real code. The text sent on is the original,
                    // with any surrounding spaces left in.
                    mask.setText("");
                    concat = s;
                }
                if (concat == null) {
                    // describe may return null. The last-message view is then cleared instead of
                    // showing the prefix alone.
                    String a = ActivationMessages.messageFor(ErrorType.CODE_EMPTY);
                    cancelCode.setText(a != null ? "Aktivace se nepovedla: ".concat(a) : null);
                } else {
                    // The status is set before the job starts, so progress shows at once.
                    busyWait.setText("Aktivuji\u2026");
                    MessageFormatter fallback = MessageFormatter.ACTIVATE_PREFIX;
                    // The background job carries the registration and the untrimmed code.
                    // ACTIVATE_PREFIX is passed as the fallback formatter.
                    ActivationUi.startActivation(activity, forgetButton, status, deactivate, forgetAction, confirm, mask, cancelCode, busyWait, canceledHint, exitRunHint, codeInput, reset, mayExit, tapExit, new BackgroundJob(4, codeInput, concat), fallback, cancelButton, mode, cancelWanted, state);
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(activity, "$activity");
                // In mode 1 the fields swap roles: cancelAction is checked as $mayCancel and
                // mayCancel as $changed.
                Intrinsics.checkNotNullParameter(reset, "$mayCancel");
                Intrinsics.checkNotNullParameter(codeInput, "$registration");
                Intrinsics.checkNotNullParameter(cancelButton, "$busy");
                Intrinsics.checkNotNullParameter(forgetButton, "$enableExit");
                Intrinsics.checkNotNullParameter(mask, "$code");
                Intrinsics.checkNotNullParameter(status, "$activate");
                Intrinsics.checkNotNullParameter(deactivate, "$newKey");
                Intrinsics.checkNotNullParameter(forgetAction, "$cancel");
                Intrinsics.checkNotNullParameter(confirm, "$forget");
                Intrinsics.checkNotNullParameter(cancelCode, "$last");
                Intrinsics.checkNotNullParameter(mode, "$keyMissing");
                Intrinsics.checkNotNullParameter(mayExit, "$changed");
                Intrinsics.checkNotNullParameter(state, "$shownState");
                Intrinsics.checkNotNullParameter(busyWait, "$status");
                Intrinsics.checkNotNullParameter(canceledHint, "$device");
                Intrinsics.checkNotNullParameter(cancelWanted, "$cancelOffered");
                Intrinsics.checkNotNullParameter(exitRunHint, "$cancelHint");
                Intrinsics.checkNotNullParameter(tapExit, "$exitRunning");
                // Only the positive button acts; "Ponechat" just closes the dialog. Here reset is
                // the first listener argument. The forget dialog passes it twelfth instead, so
                // argument order selects different listener constructors.
                new AlertDialog.Builder(activity).setTitle("Zrušit aktivaci?").setMessage("Zařízení se odpojí od serveru a VPN přes server přestane fungovat. Ochrana se přepne na lokální. Použitý aktivační kód už znovu nepůjde použít – pro novou aktivaci budete potřebovat nový kód.").setPositiveButton("Zrušit aktivaci", new RegistrationClickListener(reset, codeInput, cancelButton, forgetButton, mask, status, deactivate, forgetAction, confirm, cancelCode, activity, mode, mayExit, state, busyWait, canceledHint, cancelWanted, exitRunHint, tapExit)).setNegativeButton("Ponechat", null).show();
                return;
            default:
                Intrinsics.checkNotNullParameter(activity, "$activity");
                Intrinsics.checkNotNullParameter(codeInput, "$registration");
                Intrinsics.checkNotNullParameter(cancelButton, "$busy");
                Intrinsics.checkNotNullParameter(forgetButton, "$enableExit");
                Intrinsics.checkNotNullParameter(mask, "$code");
                Intrinsics.checkNotNullParameter(status, "$activate");
                Intrinsics.checkNotNullParameter(deactivate, "$newKey");
                Intrinsics.checkNotNullParameter(forgetAction, "$cancel");
                Intrinsics.checkNotNullParameter(confirm, "$forget");
                Intrinsics.checkNotNullParameter(cancelCode, "$last");
                Intrinsics.checkNotNullParameter(mode, "$keyMissing");
                Intrinsics.checkNotNullParameter(reset, "$changed");
                Intrinsics.checkNotNullParameter(state, "$shownState");
                Intrinsics.checkNotNullParameter(busyWait, "$status");
                Intrinsics.checkNotNullParameter(canceledHint, "$device");
                Intrinsics.checkNotNullParameter(cancelWanted, "$cancelOffered");
                Intrinsics.checkNotNullParameter(mayExit, "$mayCancel");
                Intrinsics.checkNotNullParameter(exitRunHint, "$cancelHint");
                Intrinsics.checkNotNullParameter(tapExit, "$exitRunning");
                // Forgetting clears the activation only on this phone; the dialog text says the
                // server keeps it.
                new AlertDialog.Builder(activity).setTitle("Zapomenout aktivaci v telefonu?").setMessage("Aktivaci v telefonu nelze načíst. Zapomene se jen v tomto telefonu; na serveru zůstane, dokud ji nezruší ten, kdo vám dal aktivační kód.").setPositiveButton("Zapomenout", new RegistrationClickListener(codeInput, cancelButton, forgetButton, mask, status, deactivate, forgetAction, confirm, cancelCode, activity, mode, reset, state, busyWait, canceledHint, cancelWanted, mayExit, exitRunHint, tapExit)).setNegativeButton("Ponechat", null).show();
                return;
        }
    }
}
