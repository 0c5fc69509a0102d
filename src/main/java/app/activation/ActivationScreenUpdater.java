package app.activation;

import android.app.Activity;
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
 * Redraws the activation screen for the given status. When activate is non-null, the error line is
 * also updated and deviceChanged runs at the end.
 */
public final class ActivationScreenUpdater implements Runnable {
    public final Activity activity;
    public final Ref.BooleanRef requestRunning;
    public final Function0 activate;
    public final Ref.BooleanRef tokenMissing;
    public final BaseState error;
    public final TextView last;
    public final Function1 stage;
    public final StatusBase status;
    public final Function0 deviceChanged;
    public final Ref.ObjectRef oldStatus;
    public final TextView statusView;
    public final TextView deviceView;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final Ref.BooleanRef willCancel;
    public final Function0 stillWaiting;
    public final TextView cancelHint;
    public final Button enableExitButton;
    public final Function0 exitActive;

    public ActivationScreenUpdater(Activity activity, Ref.BooleanRef booleanRef, Function0 supplier, Ref.BooleanRef booleanRef2, BaseState baseState, TextView textView, Function1 function, StatusBase statusBase, Function0 supplier2, Ref.ObjectRef objectRef, TextView textView2, TextView textView3, EditText editText, Button button, Button button2, Button button3, Button button4, Ref.BooleanRef booleanRef3, Function0 supplier3, TextView textView4, Button button5, Function0 supplier4) {
        this.activity = activity;
        this.requestRunning = booleanRef;
        this.activate = supplier;
        this.tokenMissing = booleanRef2;
        this.error = baseState;
        this.last = textView;
        this.stage = function;
        this.status = statusBase;
        this.deviceChanged = supplier2;
        this.oldStatus = objectRef;
        this.statusView = textView2;
        this.deviceView = textView3;
        this.codeInput = editText;
        this.activateButton = button;
        this.newKeyButton = button2;
        this.cancelButton = button3;
        this.forgetButton = button4;
        this.willCancel = booleanRef3;
        this.stillWaiting = supplier3;
        this.cancelHint = textView4;
        this.enableExitButton = button5;
        this.exitActive = supplier4;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Ref.BooleanRef requestRunning = this.requestRunning;
        Intrinsics.checkNotNullParameter(requestRunning, "$busy");
        Ref.BooleanRef tokenMissing = this.tokenMissing;
        Intrinsics.checkNotNullParameter(tokenMissing, "$keyMissing");
        TextView last = this.last;
        Intrinsics.checkNotNullParameter(last, "$last");
        Function1 stage = this.stage;
        Intrinsics.checkNotNullParameter(stage, "$line");
        StatusBase status = this.status;
        Intrinsics.checkNotNullParameter(status, "$state");
        Function0 deviceChanged = this.deviceChanged;
        Intrinsics.checkNotNullParameter(deviceChanged, "$changed");
        Ref.ObjectRef oldStatus = this.oldStatus;
        Intrinsics.checkNotNullParameter(oldStatus, "$shownState");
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
        Ref.BooleanRef willCancel = this.willCancel;
        Intrinsics.checkNotNullParameter(willCancel, "$cancelOffered");
        Function0 stillWaiting = this.stillWaiting;
        Intrinsics.checkNotNullParameter(stillWaiting, "$mayCancel");
        TextView cancelHint = this.cancelHint;
        Intrinsics.checkNotNullParameter(cancelHint, "$cancelHint");
        Button enableExitButton = this.enableExitButton;
        Intrinsics.checkNotNullParameter(enableExitButton, "$enableExit");
        Function0 exitActive = this.exitActive;
        Intrinsics.checkNotNullParameter(exitActive, "$exitRunning");
        // Nothing is touched once the activity is finishing, so late results leave a closing
        // screen alone.
        if (activity.isFinishing()) {
            return;
        }
        // The busy flag is cleared before refreshButtons receives it, so the buttons reflect a
        // finished request.
        requestRunning.element = false;
        Function0 activate = this.activate;
        if (activate != null) {
            BaseState error = this.error;
            // Remembered so the new-key button is offered while the status stays notRegistered.
            tokenMissing.element = Intrinsics.areEqual(error, ErrorType.KEY_MISSING);
            String str = (String) stage.invoke(error);
            last.setText(str == null ? "" : str);
        }
        // Stored before the views change, so refreshButtons and later runs see this status.
        oldStatus.element = status;
        String str2;
        if (Intrinsics.areEqual(status, StatusType.notRegistered)) {
            str2 = "Zařízení není aktivované. Chráníme vás jen lokálně – provoz nejde přes server. Pro VPN přes server zadejte aktivační kód.";
        } else if (status instanceof DelayState) {
            str2 = "Zařízení je aktivované ✓ Teď můžete zapnout VPN přes server.";
        } else if (Intrinsics.areEqual(status, StatusType.pending)) {
            str2 = "Aktivace nebyla dokončena, spojení se přerušilo. Zadejte stejný kód znovu a klepněte na Aktivovat.";
        } else if (Intrinsics.areEqual(status, StatusType.keyMismatch)) {
            str2 = "Aktivace patří jinému klíči tohoto telefonu a už neplatí. Obraťte se na toho, kdo vám dal aktivační kód.";
        } else if (Intrinsics.areEqual(status, StatusType.storageUnavailable)) {
            str2 = "Telefon zatím nepotvrdil uložení aktivace. Zkuste to za chvíli znovu.";
        } else {
            // Every known status must be handled above. Any other status throws.
            if (!Intrinsics.areEqual(status, StatusType.unreadable)) {
                throw new NoWhenBranchMatchedException();
            }
            str2 = "Aktivaci v telefonu nelze načíst. Obraťte se na toho, kdo vám dal aktivační kód.";
        }
        statusView.setText(str2);
        boolean activated = status instanceof DelayState;
        DelayState delayState = activated ? (DelayState) status : null;
        String deviceText = null;
        if (delayState != null) {
            Number number = delayState.delay;
            // The device number is shown only when delay is 1 or more. A value of 0 hides the
            // line.
            if (number.longValue() >= 1L) {
                deviceText = "Zařízení č. " + number.longValue();
            }
        }
        deviceView.setText(deviceText != null ? deviceText : "");
        // 8 is View.GONE and 0 is View.VISIBLE, so a hidden device line takes no space.
        deviceView.setVisibility(deviceText == null ? 8 : 0);
        boolean keyMissing = tokenMissing.element;
        ActivationAction activationAction = ActivationAction.FORGET;
        ActivationAction activationAction2 = ActivationAction.NEW_KEY;
        ActivationAction activationAction3 = ActivationAction.CANCEL;
        ActivationAction activationAction4 = ActivationAction.ACTIVATE;
        ActivationAction activationAction5 = ActivationAction.CODE;
        Set set;
        // notRegistered offers code and activate, plus new key when the key is missing.
        // pending adds cancel. Activated or keyMismatch offers only cancel. unreadable offers
        // only forget.
        if (Intrinsics.areEqual(status, StatusType.notRegistered)) {
            if (keyMissing) {
                set = SetsKt.setOf(new ActivationAction[]{activationAction5, activationAction4, activationAction2});
            } else {
                set = SetsKt.setOf(new ActivationAction[]{activationAction5, activationAction4});
            }
        } else if (Intrinsics.areEqual(status, StatusType.pending)) {
            set = SetsKt.setOf(new ActivationAction[]{activationAction5, activationAction4, activationAction3});
        } else if (activated || Intrinsics.areEqual(status, StatusType.keyMismatch)) {
            set = Collections.singleton(activationAction3);
            Intrinsics.checkNotNullExpressionValue(set, "singleton(...)");
        } else if (Intrinsics.areEqual(status, StatusType.storageUnavailable)) {
            set = SetsKt.emptySet();
        } else {
            if (!Intrinsics.areEqual(status, StatusType.unreadable)) {
                throw new NoWhenBranchMatchedException();
            }
            set = Collections.singleton(activationAction);
            Intrinsics.checkNotNullExpressionValue(set, "singleton(...)");
        }
        // Each control is visible only if its action is in the set, and all are enabled here.
        // refreshButtons runs after this loop, so whatever it sets on these buttons wins.
        for (Map.Entry entry : (Set<Map.Entry>) MapsKt.mapOf(new Pair(activationAction5, codeInput), new Pair(activationAction4, activateButton), new Pair(activationAction2, newKeyButton), new Pair(activationAction3, cancelButton), new Pair(activationAction, forgetButton)).entrySet()) {
            ActivationAction activationAction6 = (ActivationAction) entry.getKey();
            TextView textView5 = (TextView) entry.getValue();
            textView5.setVisibility(set.contains(activationAction6) ? 0 : 8);
            textView5.setEnabled(true);
        }
        // This must be set before refreshButtons, which receives the flag.
        willCancel.element = set.contains(activationAction3);
        ActivationUi.refreshButtons(stillWaiting, cancelButton, requestRunning, cancelHint, willCancel, oldStatus, enableExitButton, exitActive, activateButton, newKeyButton, forgetButton);
        if (activate != null) {
            deviceChanged.invoke();
        }
    }
}
