/*
 * Handles three clicks of an activation screen in one View.OnClickListener, chosen by the mode
 * each constructor fixes. Mode 0 reads the code field and, when it holds non-space text, hands
 * everything to ActivationUi.startActivation with a new BackgroundJob. Mode 1 opens a dialog
 * confirming cancellation of the activation, and mode 2 opens one for forgetting it on this phone,
 * each wiring its positive button to a RegistrationClickListener. An instance only stores the
 * widgets, callbacks and Ref holders it was given, so listeners built from the same objects share
 * the busy, keyMissing, cancelOffered and shownState flags.
 */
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
 * The three constructors take the same nineteen values in different orders, and the order alone
 * decides which overload, and so which mode, a caller gets.
 */
public final class ActivationClickHandler implements View.OnClickListener {
    /**
     * Receives the failure text when mode 0 finds no code; it is also forwarded to startActivation
     * and to both dialog listeners.
     */
    public final TextView lastMessage;

    /**
     * 0 submits the entered code, 1 confirms cancelling the activation, and any other value takes
     * the forget branch; the constructors only ever set 0, 1 or 2.
     */
    public final int mode;
    public final TextView statusText;
    public final EditText codeInput;
    public final ServiceContext registration;
    /**
     * busy, keyMissing, shownState and cancelOffered are Ref holders that onClick never reads or
     * writes; it only forwards the same objects, so changes made by the code it calls stay visible
     * to anyone else holding them.
     */
    public final BooleanRef busy;
    public final Button enableExitButton;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final Activity activity;
    public final BooleanRef keyMissing;
    /**
     * Stored as Function0 while the constructors take BoundCallback, so BoundCallback must be
     * assignable to Function0; the same holds for mayCancel and exitRunning.
     */
    public final Function0 cancelAction;
    public final ObjectRef shownState;
    public final TextView deviceText;
    public final BooleanRef cancelOffered;
    public final Function0 mayCancel;
    public final TextView cancelHint;
    public final Function0 exitRunning;

    /**
     * Mode 0, for submitting a code. It starts with a TextView, unlike the two Activity-first
     * constructors, which keeps the three nineteen-argument overloads distinct.
     */
    public ActivationClickHandler(TextView lastMessage, TextView statusText, EditText codeInput, ServiceContext registration, BooleanRef busy, Button enableExitButton, Button activateButton, Button newKeyButton, Button cancelButton, Button forgetButton, Activity activity, BooleanRef keyMissing, BoundCallback cancelAction, ObjectRef shownState, TextView deviceText, BooleanRef cancelOffered, BoundCallback mayCancel, TextView cancelHint, BoundCallback exitRunning) {
        this.mode = 0;
        this.lastMessage = lastMessage;
        this.statusText = statusText;
        this.codeInput = codeInput;
        this.registration = registration;
        this.busy = busy;
        this.enableExitButton = enableExitButton;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.activity = activity;
        this.keyMissing = keyMissing;
        this.cancelAction = cancelAction;
        this.shownState = shownState;
        this.deviceText = deviceText;
        this.cancelOffered = cancelOffered;
        this.mayCancel = mayCancel;
        this.cancelHint = cancelHint;
        this.exitRunning = exitRunning;
    }

    /**
     * Mode 2, for the forget dialog. It differs from the mode-1 constructor only in where the
     * ServiceContext and the BoundCallback values sit, so argument order is what selects this
     * mode.
     */
    public ActivationClickHandler(Activity activity, ServiceContext registration, BooleanRef busy, Button enableExitButton, EditText codeInput, Button activateButton, Button newKeyButton, Button cancelButton, Button forgetButton, TextView lastMessage, BooleanRef keyMissing, BoundCallback cancelAction, ObjectRef shownState, TextView statusText, TextView deviceText, BooleanRef cancelOffered, BoundCallback mayCancel, TextView cancelHint, BoundCallback exitRunning) {
        this.mode = 2;
        this.activity = activity;
        this.registration = registration;
        this.busy = busy;
        this.enableExitButton = enableExitButton;
        this.codeInput = codeInput;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.lastMessage = lastMessage;
        this.keyMissing = keyMissing;
        this.cancelAction = cancelAction;
        this.shownState = shownState;
        this.statusText = statusText;
        this.deviceText = deviceText;
        this.cancelOffered = cancelOffered;
        this.mayCancel = mayCancel;
        this.cancelHint = cancelHint;
        this.exitRunning = exitRunning;
    }

    /**
     * Sets mode 1. The second argument goes to cancelAction and the thirteenth to mayCancel.
     */
    public ActivationClickHandler(Activity activity, BoundCallback cancelAction, ServiceContext registration, BooleanRef busy, Button enableExitButton, EditText codeInput, Button activateButton, Button newKeyButton, Button cancelButton, Button forgetButton, TextView lastMessage, BooleanRef keyMissing, BoundCallback mayCancel, ObjectRef shownState, TextView statusText, TextView deviceText, BooleanRef cancelOffered, TextView cancelHint, BoundCallback exitRunning) {
        this.mode = 1;
        this.activity = activity;
        this.cancelAction = cancelAction;
        this.registration = registration;
        this.busy = busy;
        this.enableExitButton = enableExitButton;
        this.codeInput = codeInput;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.lastMessage = lastMessage;
        this.keyMissing = keyMissing;
        this.mayCancel = mayCancel;
        this.shownState = shownState;
        this.statusText = statusText;
        this.deviceText = deviceText;
        this.cancelOffered = cancelOffered;
        this.cancelHint = cancelHint;
        this.exitRunning = exitRunning;
    }

    /**
     * The clicked view is never read, so an instance behaves the same whichever button it is
     * attached to.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every field is copied into a local first; each branch then null-checks the locals it
        // uses.
        Function0 exitRunning = this.exitRunning;
        TextView cancelHint = this.cancelHint;
        Function0 mayCancel = this.mayCancel;
        BooleanRef cancelOffered = this.cancelOffered;
        TextView deviceText = this.deviceText;
        TextView statusText = this.statusText;
        ObjectRef shownState = this.shownState;
        Function0 cancelAction = this.cancelAction;
        int mode = this.mode;
        BooleanRef keyMissing = this.keyMissing;
        TextView lastMessage = this.lastMessage;
        Button forgetButton = this.forgetButton;
        Button cancelButton = this.cancelButton;
        Button newKeyButton = this.newKeyButton;
        Button activateButton = this.activateButton;
        Button enableExitButton = this.enableExitButton;
        EditText codeInput = this.codeInput;
        BooleanRef busy = this.busy;
        ServiceContext registration = this.registration;
        Activity activity = this.activity;
        // Only 0 and 1 have their own cases; every other value falls to the default forget branch.
        switch (mode) {
            case 0:
                // Throws at once if any stored reference is null, naming it by the label given
                // here, before the code field is read or any view is changed.
                Intrinsics.checkNotNullParameter(lastMessage, "$last");
                Intrinsics.checkNotNullParameter(statusText, "$status");
                Intrinsics.checkNotNullParameter(codeInput, "$code");
                Intrinsics.checkNotNullParameter(registration, "$registration");
                Intrinsics.checkNotNullParameter(busy, "$busy");
                Intrinsics.checkNotNullParameter(enableExitButton, "$enableExit");
                Intrinsics.checkNotNullParameter(activateButton, "$activate");
                Intrinsics.checkNotNullParameter(newKeyButton, "$newKey");
                Intrinsics.checkNotNullParameter(cancelButton, "$cancel");
                Intrinsics.checkNotNullParameter(forgetButton, "$forget");
                Intrinsics.checkNotNullParameter(activity, "$activity");
                Intrinsics.checkNotNullParameter(keyMissing, "$keyMissing");
                Intrinsics.checkNotNullParameter(cancelAction, "$changed");
                Intrinsics.checkNotNullParameter(shownState, "$shownState");
                Intrinsics.checkNotNullParameter(deviceText, "$device");
                Intrinsics.checkNotNullParameter(cancelOffered, "$cancelOffered");
                Intrinsics.checkNotNullParameter(mayCancel, "$mayCancel");
                Intrinsics.checkNotNullParameter(cancelHint, "$cancelHint");
                Intrinsics.checkNotNullParameter(exitRunning, "$exitRunning");
                // Example: "  " is blank, while " 12 ab " is used exactly as typed, surrounding
                // spaces included, because the text is never trimmed.
                String text = codeInput.getText().toString();
                Intrinsics.checkNotNullParameter(text, "<this>");
                // a code made only of whitespace counts as no code; a real code clears the field
                boolean blank = true;
                // An empty string skips the scan and stays blank.
                if (text.length() != 0) {
                    // Covers indices 0 through length minus 1, so a five-character text visits 0
                    // to 4.
                    IntProgression indices = new IntRange(0, text.length() - 1);
                    if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                        IntProgressionIterator iterator = (IntProgressionIterator) indices.iterator();
                        while (iterator.hasNext()) {
                            char ch = text.charAt(iterator.nextInt());
                            // A character counts as content only when both tests reject it; a
                            // no-break space passes isSpaceChar though not isWhitespace, so text
                            // made only of such spaces is still blank.
                            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                                blank = false;
                                // The first content character settles the result, so the rest of
                                // the text is not scanned.
                                break;
                            }
                        }
                    }
                }
                String code;
                if (blank) {
                    code = null;
                } else {
                    codeInput.setText("");
                    code = text;
                }
                // A blank entry leaves the field as typed and starts no activation.
                if (code == null) {
                    // Looks up the text for an empty code; the failure prefix is prepended only
                    // when the lookup returns something.
                    String message = ActivationMessages.messageFor(ErrorType.CODE_EMPTY);
                    // When messageFor returns null, the message view is cleared instead of showing
                    // the bare prefix.
                    lastMessage.setText(message != null ? "Aktivace se nepovedla: ".concat(message) : null);
                } else {
                    // Set before startActivation runs, so the progress text is already showing;
                    // anything that call later writes to statusText replaces it.
                    statusText.setText("Aktivuji\u2026");
                    // Handed to startActivation as its fallback argument, next to the job built
                    // below.
                    MessageFormatter fallback = MessageFormatter.ACTIVATE_PREFIX;
                    // A fresh BackgroundJob is built on each click from 4, the registration and
                    // the entered code, so every submission gets its own job; all views, callbacks
                    // and Ref holders are passed along unchanged.
                    ActivationUi.startActivation(activity, enableExitButton, activateButton, newKeyButton, cancelButton, forgetButton, codeInput, lastMessage, statusText, deviceText, cancelHint, registration, cancelAction, mayCancel, exitRunning, new BackgroundJob(4, registration, code), fallback, busy, keyMissing, cancelOffered, shownState);
                }
                return;
            // Mode 1 changes nothing by itself; the cancellation only runs if the user confirms in
            // the dialog.
            case 1:
                Intrinsics.checkNotNullParameter(activity, "$activity");
                Intrinsics.checkNotNullParameter(cancelAction, "$mayCancel");
                Intrinsics.checkNotNullParameter(registration, "$registration");
                Intrinsics.checkNotNullParameter(busy, "$busy");
                Intrinsics.checkNotNullParameter(enableExitButton, "$enableExit");
                Intrinsics.checkNotNullParameter(codeInput, "$code");
                Intrinsics.checkNotNullParameter(activateButton, "$activate");
                Intrinsics.checkNotNullParameter(newKeyButton, "$newKey");
                Intrinsics.checkNotNullParameter(cancelButton, "$cancel");
                Intrinsics.checkNotNullParameter(forgetButton, "$forget");
                Intrinsics.checkNotNullParameter(lastMessage, "$last");
                Intrinsics.checkNotNullParameter(keyMissing, "$keyMissing");
                Intrinsics.checkNotNullParameter(mayCancel, "$changed");
                Intrinsics.checkNotNullParameter(shownState, "$shownState");
                Intrinsics.checkNotNullParameter(statusText, "$status");
                Intrinsics.checkNotNullParameter(deviceText, "$device");
                Intrinsics.checkNotNullParameter(cancelOffered, "$cancelOffered");
                Intrinsics.checkNotNullParameter(cancelHint, "$cancelHint");
                Intrinsics.checkNotNullParameter(exitRunning, "$exitRunning");
                // Only the positive button acts; "Ponechat" just closes the dialog. Here cancelAction is
                // the first listener argument. The forget dialog passes it twelfth instead, so
                // argument order selects different listener constructors.
                new AlertDialog.Builder(activity).setTitle("Zrušit aktivaci?").setMessage("Zařízení se odpojí od serveru a VPN přes server přestane fungovat. Ochrana se přepne na lokální. Použitý aktivační kód už znovu nepůjde použít – pro novou aktivaci budete potřebovat nový kód.").setPositiveButton("Zrušit aktivaci", new RegistrationClickListener(cancelAction, registration, busy, enableExitButton, codeInput, activateButton, newKeyButton, cancelButton, forgetButton, lastMessage, activity, keyMissing, mayCancel, shownState, statusText, deviceText, cancelOffered, cancelHint, exitRunning)).setNegativeButton("Ponechat", null).show();
                return;
            // Mode 2, and any other value, offers to forget the activation on this phone only, as
            // the dialog text states.
            default:
                Intrinsics.checkNotNullParameter(activity, "$activity");
                Intrinsics.checkNotNullParameter(registration, "$registration");
                Intrinsics.checkNotNullParameter(busy, "$busy");
                Intrinsics.checkNotNullParameter(enableExitButton, "$enableExit");
                Intrinsics.checkNotNullParameter(codeInput, "$code");
                Intrinsics.checkNotNullParameter(activateButton, "$activate");
                Intrinsics.checkNotNullParameter(newKeyButton, "$newKey");
                Intrinsics.checkNotNullParameter(cancelButton, "$cancel");
                Intrinsics.checkNotNullParameter(forgetButton, "$forget");
                Intrinsics.checkNotNullParameter(lastMessage, "$last");
                Intrinsics.checkNotNullParameter(keyMissing, "$keyMissing");
                Intrinsics.checkNotNullParameter(cancelAction, "$changed");
                Intrinsics.checkNotNullParameter(shownState, "$shownState");
                Intrinsics.checkNotNullParameter(statusText, "$status");
                Intrinsics.checkNotNullParameter(deviceText, "$device");
                Intrinsics.checkNotNullParameter(cancelOffered, "$cancelOffered");
                Intrinsics.checkNotNullParameter(mayCancel, "$mayCancel");
                Intrinsics.checkNotNullParameter(cancelHint, "$cancelHint");
                Intrinsics.checkNotNullParameter(exitRunning, "$exitRunning");
                // The positive button forgets through a RegistrationClickListener that takes
                // registration first and mayCancel seventeenth; the negative button has no
                // listener, so it only closes the dialog.
                new AlertDialog.Builder(activity).setTitle("Zapomenout aktivaci v telefonu?").setMessage("Aktivaci v telefonu nelze načíst. Zapomene se jen v tomto telefonu; na serveru zůstane, dokud ji nezruší ten, kdo vám dal aktivační kód.").setPositiveButton("Zapomenout", new RegistrationClickListener(registration, busy, enableExitButton, codeInput, activateButton, newKeyButton, cancelButton, forgetButton, lastMessage, activity, keyMissing, cancelAction, shownState, statusText, deviceText, cancelOffered, mayCancel, cancelHint, exitRunning)).setNegativeButton("Ponechat", null).show();
                return;
        }
    }
}
