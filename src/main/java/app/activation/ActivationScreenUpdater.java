/*
 * Applies one activation status to the activation screen when run. It writes the status text, the
 * optional device number and, when an action result is carried, the error line, then chooses which
 * of five controls (code field, activate, new key, cancel, forget) are visible. The Ref holders
 * busy, keyMissing, shownState and cancelOffered are mutable cells that this runnable writes
 * before passing busy, shownState and cancelOffered to ActivationUi.refreshButtons, so that call
 * sees this run's values. The status must be a DelayState or one of six known StatusType values;
 * anything else throws.
 */
package app.activation;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Redraws the activation screen for the given status. When action is non-null, the error line is
 * also updated and changed runs at the end.
 */
public final class ActivationScreenUpdater implements Runnable {
    public final Activity activity;
    public final Ref.BooleanRef busy;
    /**
     * Nullable and never invoked here; its presence alone selects the keyMissing and error-line
     * update and the final changed call.
     */
    public final Function0 action;
    /**
     * Kept across runs: only a run with a non-null action rewrites it, so a later status-only run
     * still shows the new-key button.
     */
    public final Ref.BooleanRef keyMissing;
    /**
     * Read only when action is non-null; compared with ErrorType.KEY_MISSING and passed to line
     * for its text.
     */
    public final BaseState error;
    public final TextView last;
    /**
     * Maps the error to its display text; a null result blanks the last-error view.
     */
    public final Function1 line;
    public final StatusBase status;
    public final Function0 changed;
    /**
     * Receives the status drawn by each run, before refreshButtons reads it.
     */
    public final Ref.ObjectRef shownState;
    public final TextView statusView;
    public final TextView deviceView;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    /**
     * Set to whether cancel is in the chosen action set, for refreshButtons to read.
     */
    public final Ref.BooleanRef cancelOffered;
    public final Function0 mayCancel;
    public final TextView cancelHint;
    public final Button enableExitButton;
    public final Function0 exitRunning;

    public ActivationScreenUpdater(Activity activity, Ref.BooleanRef busy, Function0 action, Ref.BooleanRef keyMissing, BaseState error, TextView last, Function1 line, StatusBase status, Function0 changed, Ref.ObjectRef shownState, TextView statusView, TextView deviceView, EditText codeInput, Button activateButton, Button newKeyButton, Button cancelButton, Button forgetButton, Ref.BooleanRef cancelOffered, Function0 mayCancel, TextView cancelHint, Button enableExitButton, Function0 exitRunning) {
        this.activity = activity;
        this.busy = busy;
        this.action = action;
        this.keyMissing = keyMissing;
        this.error = error;
        this.last = last;
        this.line = line;
        this.status = status;
        this.changed = changed;
        this.shownState = shownState;
        this.statusView = statusView;
        this.deviceView = deviceView;
        this.codeInput = codeInput;
        this.activateButton = activateButton;
        this.newKeyButton = newKeyButton;
        this.cancelButton = cancelButton;
        this.forgetButton = forgetButton;
        this.cancelOffered = cancelOffered;
        this.mayCancel = mayCancel;
        this.cancelHint = cancelHint;
        this.enableExitButton = enableExitButton;
        this.exitRunning = exitRunning;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        // Each captured value is checked, so a null one throws before any view or flag changes.
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Ref.BooleanRef busy = this.busy;
        Intrinsics.checkNotNullParameter(busy, "$busy");
        Ref.BooleanRef keyMissing = this.keyMissing;
        Intrinsics.checkNotNullParameter(keyMissing, "$keyMissing");
        TextView last = this.last;
        Intrinsics.checkNotNullParameter(last, "$last");
        Function1 line = this.line;
        Intrinsics.checkNotNullParameter(line, "$line");
        StatusBase status = this.status;
        Intrinsics.checkNotNullParameter(status, "$state");
        Function0 changed = this.changed;
        Intrinsics.checkNotNullParameter(changed, "$changed");
        Ref.ObjectRef shownState = this.shownState;
        Intrinsics.checkNotNullParameter(shownState, "$shownState");
        TextView statusView = this.statusView;
        Intrinsics.checkNotNullParameter(statusView, "$status");
        TextView deviceView = this.deviceView;
        Intrinsics.checkNotNullParameter(deviceView, "$device");
        EditText codeInput = this.codeInput;
        Intrinsics.checkNotNullParameter(codeInput, "$code");
        Button activateButton = this.activateButton;
        Intrinsics.checkNotNullParameter(activateButton, "$activate");
        Button newKeyButton = this.newKeyButton;
        Intrinsics.checkNotNullParameter(newKeyButton, "$newKey");
        Button cancelButton = this.cancelButton;
        Intrinsics.checkNotNullParameter(cancelButton, "$cancel");
        Button forgetButton = this.forgetButton;
        Intrinsics.checkNotNullParameter(forgetButton, "$forget");
        Ref.BooleanRef cancelOffered = this.cancelOffered;
        Intrinsics.checkNotNullParameter(cancelOffered, "$cancelOffered");
        Function0 mayCancel = this.mayCancel;
        Intrinsics.checkNotNullParameter(mayCancel, "$mayCancel");
        TextView cancelHint = this.cancelHint;
        Intrinsics.checkNotNullParameter(cancelHint, "$cancelHint");
        Button enableExitButton = this.enableExitButton;
        Intrinsics.checkNotNullParameter(enableExitButton, "$enableExit");
        Function0 exitRunning = this.exitRunning;
        Intrinsics.checkNotNullParameter(exitRunning, "$exitRunning");
        // A finishing activity is left alone: no view and no shared flag is touched.
        if (activity.isFinishing()) {
            return;
        }
        // Cleared before refreshButtons runs at the end, so that call reads the new value.
        busy.element = false;
        Function0 action = this.action;
        if (action != null) {
            BaseState error = this.error;
            // Remembered so the new-key button is offered while the status stays notRegistered.
            keyMissing.element = Intrinsics.areEqual(error, ErrorType.KEY_MISSING);
            String message = (String) line.invoke(error);
            last.setText(message == null ? "" : message);
        }
        // Stored before the text and controls are set, so refreshButtons at the end sees this
        // status.
        shownState.element = status;
        String statusText;
        // Known statuses are matched by equality, while an activated status is any DelayState,
        // matched by type.
        if (Intrinsics.areEqual(status, StatusType.notRegistered)) {
            statusText = "Zařízení není aktivované. Chráníme vás jen lokálně – provoz nejde přes server. Pro VPN přes server zadejte aktivační kód.";
        } else if (status instanceof DelayState) {
            statusText = "Zařízení je aktivované ✓ Teď můžete zapnout VPN přes server.";
        } else if (Intrinsics.areEqual(status, StatusType.pending)) {
            statusText = "Aktivace nebyla dokončena, spojení se přerušilo. Zadejte stejný kód znovu a klepněte na Aktivovat.";
        } else if (Intrinsics.areEqual(status, StatusType.keyMismatch)) {
            statusText = "Aktivace patří jinému klíči tohoto telefonu a už neplatí. Obraťte se na toho, kdo vám dal aktivační kód.";
        } else if (Intrinsics.areEqual(status, StatusType.storageUnavailable)) {
            statusText = "Telefon zatím nepotvrdil uložení aktivace. Zkuste to za chvíli znovu.";
        } else {
            // A status outside the handled cases throws NoWhenBranchMatchedException, so a new
            // status value needs a branch here and in the action choice below.
            if (!Intrinsics.areEqual(status, StatusType.unreadable)) {
                throw new NoWhenBranchMatchedException();
            }
            statusText = "Aktivaci v telefonu nelze načíst. Obraťte se na toho, kdo vám dal aktivační kód.";
        }
        statusView.setText(statusText);
        // activated drives both the device line and the cancel-only action set below.
        boolean activated = status instanceof DelayState;
        DelayState delayState = activated ? (DelayState) status : null;
        String deviceText = null;
        if (delayState != null) {
            Number deviceId = delayState.deviceId;
            // The device number is shown only when deviceId is 1 or more. A value of 0 hides the
            // line.
            if (deviceId.longValue() >= 1L) {
                // Example: a deviceId of 42 gives "Zařízení č. 42".
                deviceText = "Zařízení č. " + deviceId.longValue();
            }
        }
        deviceView.setText(deviceText != null ? deviceText : "");
        // A gone device line takes no space.
        deviceView.setVisibility(deviceText == null ? View.GONE : View.VISIBLE);
        // Read after the optional update above, so an action result reporting KEY_MISSING shows
        // the new-key button in this same run.
        boolean missingKey = keyMissing.element;
        ActivationAction forgetAction = ActivationAction.FORGET;
        ActivationAction newKeyAction = ActivationAction.NEW_KEY;
        ActivationAction cancelAction = ActivationAction.CANCEL;
        ActivationAction activateAction = ActivationAction.ACTIVATE;
        ActivationAction codeAction = ActivationAction.CODE;
        Set actions;
        // notRegistered offers code and activate, plus new key when the key is missing.
        // pending adds cancel. Activated or keyMismatch offers only cancel. unreadable offers
        // only forget.
        if (Intrinsics.areEqual(status, StatusType.notRegistered)) {
            if (missingKey) {
                actions = SetsKt.setOf(new ActivationAction[]{codeAction, activateAction, newKeyAction});
            } else {
                actions = SetsKt.setOf(new ActivationAction[]{codeAction, activateAction});
            }
        } else if (Intrinsics.areEqual(status, StatusType.pending)) {
            actions = SetsKt.setOf(new ActivationAction[]{codeAction, activateAction, cancelAction});
        } else if (activated || Intrinsics.areEqual(status, StatusType.keyMismatch)) {
            actions = Collections.singleton(cancelAction);
            Intrinsics.checkNotNullExpressionValue(actions, "singleton(...)");
        } else if (Intrinsics.areEqual(status, StatusType.storageUnavailable)) {
            actions = SetsKt.emptySet();
        } else {
            if (!Intrinsics.areEqual(status, StatusType.unreadable)) {
                throw new NoWhenBranchMatchedException();
            }
            actions = Collections.singleton(forgetAction);
            Intrinsics.checkNotNullExpressionValue(actions, "singleton(...)");
        }
        // Every control is visited: those in the set become VISIBLE and the rest GONE, and each is
        // enabled here before refreshButtons receives the buttons and flags. Example: pending
        // shows code, activate and cancel, and hides new key and forget.
        for (Map.Entry entry : (Set<Map.Entry>) MapsKt.mapOf(new Pair(codeAction, codeInput), new Pair(activateAction, activateButton), new Pair(newKeyAction, newKeyButton), new Pair(cancelAction, cancelButton), new Pair(forgetAction, forgetButton)).entrySet()) {
            ActivationAction controlAction = (ActivationAction) entry.getKey();
            // The code field is an EditText, which is a TextView, so one cast covers all five
            // controls.
            TextView control = (TextView) entry.getValue();
            control.setVisibility(actions.contains(controlAction) ? View.VISIBLE : View.GONE);
            control.setEnabled(true);
        }
        cancelOffered.element = actions.contains(cancelAction);
        // Must run after busy, shownState and cancelOffered are written, since it receives those
        // holders.
        ActivationUi.refreshButtons(mayCancel, cancelButton, busy, cancelHint, cancelOffered, shownState, enableExitButton, exitRunning, activateButton, newKeyButton, forgetButton);
        // changed fires last, after every view reflects the new status.
        if (action != null) {
            changed.invoke();
        }
    }
}
