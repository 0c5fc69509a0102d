package app.activation;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Redraws the activation screen for the given status. When activate is non-null, the error line is
 * also updated and deviceChanged runs at the end.
 */
public final class ActivationScreenUpdater implements Runnable {
    public final Activity activity;
    public final z.l_2 requestRunning;
    public final y.a_2 activate;
    public final z.l_2 tokenMissing;
    public final BaseState error;
    public final TextView last;
    public final y.l_2 stage;
    public final StatusBase status;
    public final y.a_2 deviceChanged;
    public final z.o_2 oldStatus;
    public final TextView statusView;
    public final TextView deviceView;
    public final EditText codeInput;
    public final Button activateButton;
    public final Button newKeyButton;
    public final Button cancelButton;
    public final Button forgetButton;
    public final z.l_2 willCancel;
    public final y.a_2 stillWaiting;
    public final TextView cancelHint;
    public final Button enableExitButton;
    public final y.a_2 exitActive;

    public ActivationScreenUpdater(Activity activity, z.l_2 booleanRef, y.a_2 supplier, z.l_2 booleanRef2, BaseState baseState, TextView textView, y.l_2 function, StatusBase statusBase, y.a_2 supplier2, z.o_2 objectRef, TextView textView2, TextView textView3, EditText editText, Button button, Button button2, Button button3, Button button4, z.l_2 booleanRef3, y.a_2 supplier3, TextView textView4, Button button5, y.a_2 supplier4) {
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
        g0.x_2.l(activity, "$activity");
        z.l_2 requestRunning = this.requestRunning;
        g0.x_2.l(requestRunning, "$busy");
        z.l_2 tokenMissing = this.tokenMissing;
        g0.x_2.l(tokenMissing, "$keyMissing");
        TextView last = this.last;
        g0.x_2.l(last, "$last");
        y.l_2 stage = this.stage;
        g0.x_2.l(stage, "$line");
        StatusBase status = this.status;
        g0.x_2.l(status, "$state");
        y.a_2 deviceChanged = this.deviceChanged;
        g0.x_2.l(deviceChanged, "$changed");
        z.o_2 oldStatus = this.oldStatus;
        g0.x_2.l(oldStatus, "$shownState");
        TextView statusView = this.statusView;
        g0.x_2.l(statusView, "$status");
        TextView deviceView = this.deviceView;
        g0.x_2.l(deviceView, "$device");
        EditText codeInput = this.codeInput;
        g0.x_2.l(codeInput, "$code");
        Button activateButton = this.activateButton;
        g0.x_2.l(activateButton, "$activate");
        Button newKeyButton = this.newKeyButton;
        g0.x_2.l(newKeyButton, "$newKey");
        Button cancelButton = this.cancelButton;
        g0.x_2.l(cancelButton, "$cancel");
        Button forgetButton = this.forgetButton;
        g0.x_2.l(forgetButton, "$forget");
        z.l_2 willCancel = this.willCancel;
        g0.x_2.l(willCancel, "$cancelOffered");
        y.a_2 stillWaiting = this.stillWaiting;
        g0.x_2.l(stillWaiting, "$mayCancel");
        TextView cancelHint = this.cancelHint;
        g0.x_2.l(cancelHint, "$cancelHint");
        Button enableExitButton = this.enableExitButton;
        g0.x_2.l(enableExitButton, "$enableExit");
        y.a_2 exitActive = this.exitActive;
        g0.x_2.l(exitActive, "$exitRunning");
        // Nothing is touched once the activity is finishing, so late results leave a closing
        // screen alone.
        if (activity.isFinishing()) {
            return;
        }
        // The busy flag is cleared before refreshButtons receives it, so the buttons reflect a
        // finished request.
        requestRunning.c = false;
        y.a_2 activate = this.activate;
        if (activate != null) {
            BaseState error = this.error;
            // Remembered so the new-key button is offered while the status stays NOT_ACTIVATED.
            tokenMissing.c = g0.x_2.d(error, ErrorType.KEY_MISSING);
            String str = (String) stage.h(error);
            last.setText(str == null ? "" : str);
        }
        // Stored before the views change, so refreshButtons and later runs see this status.
        oldStatus.c = status;
        String str2;
        if (g0.x_2.d(status, StatusType.NOT_ACTIVATED)) {
            str2 = "Zařízení není aktivované. Chráníme vás jen lokálně – provoz nejde přes server. Pro VPN přes server zadejte aktivační kód.";
        } else if (status instanceof DelayState) {
            str2 = "Zařízení je aktivované ✓ Teď můžete zapnout VPN přes server.";
        } else if (g0.x_2.d(status, StatusType.INTERRUPTED)) {
            str2 = "Aktivace nebyla dokončena, spojení se přerušilo. Zadejte stejný kód znovu a klepněte na Aktivovat.";
        } else if (g0.x_2.d(status, StatusType.OTHER_KEY)) {
            str2 = "Aktivace patří jinému klíči tohoto telefonu a už neplatí. Obraťte se na toho, kdo vám dal aktivační kód.";
        } else if (g0.x_2.d(status, StatusType.UNCONFIRMED)) {
            str2 = "Telefon zatím nepotvrdil uložení aktivace. Zkuste to za chvíli znovu.";
        } else {
            // Every known status must be handled above. Any other status throws.
            if (!g0.x_2.d(status, StatusType.UNREADABLE)) {
                throw new n.b_2();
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
        boolean keyMissing = tokenMissing.c;
        ActivationAction activationAction = ActivationAction.FORGET;
        ActivationAction activationAction2 = ActivationAction.NEW_KEY;
        ActivationAction activationAction3 = ActivationAction.CANCEL;
        ActivationAction activationAction4 = ActivationAction.ACTIVATE;
        ActivationAction activationAction5 = ActivationAction.CODE;
        Set set;
        // NOT_ACTIVATED offers code and activate, plus new key when the key is missing.
        // INTERRUPTED adds cancel. Activated or OTHER_KEY offers only cancel. UNREADABLE offers
        // only forget.
        if (g0.x_2.d(status, StatusType.NOT_ACTIVATED)) {
            if (keyMissing) {
                set = z.h_2.t(new ActivationAction[]{activationAction5, activationAction4, activationAction2});
            } else {
                set = z.h_2.t(new ActivationAction[]{activationAction5, activationAction4});
            }
        } else if (g0.x_2.d(status, StatusType.INTERRUPTED)) {
            set = z.h_2.t(new ActivationAction[]{activationAction5, activationAction4, activationAction3});
        } else if (activated || g0.x_2.d(status, StatusType.OTHER_KEY)) {
            set = Collections.singleton(activationAction3);
            g0.x_2.k(set, "singleton(...)");
        } else if (g0.x_2.d(status, StatusType.UNCONFIRMED)) {
            set = o.o_2.c;
        } else {
            if (!g0.x_2.d(status, StatusType.UNREADABLE)) {
                throw new n.b_2();
            }
            set = Collections.singleton(activationAction);
            g0.x_2.k(set, "singleton(...)");
        }
        // Each control is visible only if its action is in the set, and all are enabled here.
        // refreshButtons runs after this loop, so whatever it sets on these buttons wins.
        for (Map.Entry entry : (Set<Map.Entry>) o.s_2.T(new n.c_2(activationAction5, codeInput), new n.c_2(activationAction4, activateButton), new n.c_2(activationAction2, newKeyButton), new n.c_2(activationAction3, cancelButton), new n.c_2(activationAction, forgetButton)).entrySet()) {
            ActivationAction activationAction6 = (ActivationAction) entry.getKey();
            TextView textView5 = (TextView) entry.getValue();
            textView5.setVisibility(set.contains(activationAction6) ? 0 : 8);
            textView5.setEnabled(true);
        }
        // This must be set before refreshButtons, which receives the flag.
        willCancel.c = set.contains(activationAction3);
        ActivationUi.refreshButtons(stillWaiting, cancelButton, requestRunning, cancelHint, willCancel, oldStatus, enableExitButton, exitActive, activateButton, newKeyButton, forgetButton);
        if (activate != null) {
            deviceChanged.e();
        }
    }
}
