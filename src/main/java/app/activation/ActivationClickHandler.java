package app.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.functions.Supplier;
import app.holders.FlagHolder;
import app.holders.ValueHolder;
import app.ranges.IndexRange;
import app.ranges.Progression;
import app.ranges.ProgressionIterator;
import app.vpn.tunnel.BackgroundJob;
import app.wiring.BoundCallback;
import coroutines.core.Checks;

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
    public final FlagHolder busy;
    public final Button enableExitButton;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final Activity activity;
    public final FlagHolder keyMissing;
    public final Supplier cancelAction;
    public final ValueHolder shownState;
    public final TextView deviceText;
    public final FlagHolder cancelOffered;
    public final Supplier mayCancel;
    public final TextView cancelHint;
    public final Supplier exitRunning;

    /**
     * Sets mode 0. All three constructors take the same types in different orders, so swapped
     * arguments of the same type still compile.
     */
    public ActivationClickHandler(TextView textView, TextView textView2, EditText editText, ServiceContext serviceContext, FlagHolder booleanRef, Button button, Button button2, Button button3, Button button4, Button button5, Activity activity, FlagHolder booleanRef2, BoundCallback supplier, ValueHolder objectRef, TextView textView3, FlagHolder booleanRef3, BoundCallback supplier2, TextView textView4, BoundCallback supplier3) {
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
    public ActivationClickHandler(Activity activity, ServiceContext serviceContext, FlagHolder booleanRef, Button button, EditText editText, Button button2, Button button3, Button button4, Button button5, TextView textView, FlagHolder booleanRef2, BoundCallback supplier2, ValueHolder objectRef, TextView textView2, TextView textView3, FlagHolder booleanRef3, BoundCallback supplier3, TextView textView4, BoundCallback supplier4) {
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
    public ActivationClickHandler(Activity activity, BoundCallback initialBrightness, ServiceContext serviceContext, FlagHolder booleanRef, Button button, EditText editText, Button button2, Button button3, Button button4, Button button5, TextView textView, FlagHolder booleanRef2, BoundCallback boundCallback, ValueHolder objectRef, TextView textView2, TextView textView3, FlagHolder keyValid, TextView backPressed, BoundCallback mode) {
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
        Supplier tapExit = this.exitRunning;
        TextView exitRunHint = this.cancelHint;
        Supplier mayExit = this.mayCancel;
        FlagHolder cancelWanted = this.cancelOffered;
        TextView canceledHint = this.deviceText;
        TextView busyWait = this.statusText;
        ValueHolder state = this.shownState;
        Supplier reset = this.cancelAction;
        int backPressed = this.mode;
        FlagHolder mode = this.keyMissing;
        TextView cancelCode = this.lastMessage;
        Button confirm = this.forgetButton;
        Button forgetAction = this.cancelButton;
        Button deactivate = this.newKeyButton;
        Button status = this.activateButton;
        Button forgetButton = this.enableExitButton;
        EditText mask = this.codeInput;
        FlagHolder cancelButton = this.busy;
        ServiceContext codeInput = this.registration;
        Activity activity = this.activity;
        switch (backPressed) {
            case 0:
                // Every reference is checked before any view is touched, so no dialog or text
                // change happens with a missing part.
                Checks.requireNotNull(cancelCode, "$last");
                Checks.requireNotNull(busyWait, "$status");
                Checks.requireNotNull(mask, "$code");
                Checks.requireNotNull(codeInput, "$registration");
                Checks.requireNotNull(cancelButton, "$busy");
                Checks.requireNotNull(forgetButton, "$enableExit");
                Checks.requireNotNull(status, "$activate");
                Checks.requireNotNull(deactivate, "$newKey");
                Checks.requireNotNull(forgetAction, "$cancel");
                Checks.requireNotNull(confirm, "$forget");
                Checks.requireNotNull(activity, "$activity");
                Checks.requireNotNull(mode, "$keyMissing");
                Checks.requireNotNull(reset, "$changed");
                Checks.requireNotNull(state, "$shownState");
                Checks.requireNotNull(canceledHint, "$device");
                Checks.requireNotNull(cancelWanted, "$cancelOffered");
                Checks.requireNotNull(mayExit, "$mayCancel");
                Checks.requireNotNull(exitRunHint, "$cancelHint");
                Checks.requireNotNull(tapExit, "$exitRunning");
                String s = mask.getText().toString();
                Checks.requireNotNull(s, "<this>");
                // a code made only of whitespace counts as no code; a real code clears the field
                boolean blank = true;
                // An empty string skips the scan and stays blank.
                if (s.length() != 0) {
                    // Covers every index of the text; for "ab" that is 0 then 1.
                    Progression indices = new IndexRange(0, s.length() - 1, 1);
                    if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                        ProgressionIterator iterator = (ProgressionIterator) indices.iterator();
                        while (iterator.hasNext) {
                            char ch = s.charAt(iterator.nextIndex());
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
                    String a = StatusText.describe(ErrorType.EMPTY_CODE);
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
                Checks.requireNotNull(activity, "$activity");
                // In mode 1 the fields swap roles: cancelAction is checked as $mayCancel and
                // mayCancel as $changed.
                Checks.requireNotNull(reset, "$mayCancel");
                Checks.requireNotNull(codeInput, "$registration");
                Checks.requireNotNull(cancelButton, "$busy");
                Checks.requireNotNull(forgetButton, "$enableExit");
                Checks.requireNotNull(mask, "$code");
                Checks.requireNotNull(status, "$activate");
                Checks.requireNotNull(deactivate, "$newKey");
                Checks.requireNotNull(forgetAction, "$cancel");
                Checks.requireNotNull(confirm, "$forget");
                Checks.requireNotNull(cancelCode, "$last");
                Checks.requireNotNull(mode, "$keyMissing");
                Checks.requireNotNull(mayExit, "$changed");
                Checks.requireNotNull(state, "$shownState");
                Checks.requireNotNull(busyWait, "$status");
                Checks.requireNotNull(canceledHint, "$device");
                Checks.requireNotNull(cancelWanted, "$cancelOffered");
                Checks.requireNotNull(exitRunHint, "$cancelHint");
                Checks.requireNotNull(tapExit, "$exitRunning");
                // Only the positive button acts; "Ponechat" just closes the dialog. Here reset is
                // the first listener argument. The forget dialog passes it twelfth instead, so
                // argument order selects different listener constructors.
                new AlertDialog.Builder(activity).setTitle("Zrušit aktivaci?").setMessage("Zařízení se odpojí od serveru a VPN přes server přestane fungovat. Ochrana se přepne na lokální. Použitý aktivační kód už znovu nepůjde použít – pro novou aktivaci budete potřebovat nový kód.").setPositiveButton("Zrušit aktivaci", new RegistrationClickListener(reset, codeInput, cancelButton, forgetButton, mask, status, deactivate, forgetAction, confirm, cancelCode, activity, mode, mayExit, state, busyWait, canceledHint, cancelWanted, exitRunHint, tapExit)).setNegativeButton("Ponechat", null).show();
                return;
            default:
                Checks.requireNotNull(activity, "$activity");
                Checks.requireNotNull(codeInput, "$registration");
                Checks.requireNotNull(cancelButton, "$busy");
                Checks.requireNotNull(forgetButton, "$enableExit");
                Checks.requireNotNull(mask, "$code");
                Checks.requireNotNull(status, "$activate");
                Checks.requireNotNull(deactivate, "$newKey");
                Checks.requireNotNull(forgetAction, "$cancel");
                Checks.requireNotNull(confirm, "$forget");
                Checks.requireNotNull(cancelCode, "$last");
                Checks.requireNotNull(mode, "$keyMissing");
                Checks.requireNotNull(reset, "$changed");
                Checks.requireNotNull(state, "$shownState");
                Checks.requireNotNull(busyWait, "$status");
                Checks.requireNotNull(canceledHint, "$device");
                Checks.requireNotNull(cancelWanted, "$cancelOffered");
                Checks.requireNotNull(mayExit, "$mayCancel");
                Checks.requireNotNull(exitRunHint, "$cancelHint");
                Checks.requireNotNull(tapExit, "$exitRunning");
                // Forgetting clears the activation only on this phone; the dialog text says the
                // server keeps it.
                new AlertDialog.Builder(activity).setTitle("Zapomenout aktivaci v telefonu?").setMessage("Aktivaci v telefonu nelze načíst. Zapomene se jen v tomto telefonu; na serveru zůstane, dokud ji nezruší ten, kdo vám dal aktivační kód.").setPositiveButton("Zapomenout", new RegistrationClickListener(codeInput, cancelButton, forgetButton, mask, status, deactivate, forgetAction, confirm, cancelCode, activity, mode, reset, state, busyWait, canceledHint, cancelWanted, mayExit, exitRunHint, tapExit)).setNegativeButton("Ponechat", null).show();
                return;
        }
    }
}
