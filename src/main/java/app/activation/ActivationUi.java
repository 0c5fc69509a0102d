/*
 * Builds and styles the activation screen's widgets and starts activation runs off the calling
 * thread. startActivation sets the shared busy flag, disables the six input controls and restyles
 * the buttons. It then queues a StatusRefreshTask that carries every widget, callback and shared
 * ref. refreshButtons later recomputes the cancel button, the hint and the enable-exit button from
 * busy, cancelOffered, shownState and the mayCancel and exitRunning callbacks. styleButton reads
 * the primary flag that createButton stores in the view tag.
 */
package app.activation;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.wiring.NamedThreadFactory;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/** Widget helpers for the activation screen and the background start of an activation run. */
public final class ActivationUi {
    /**
     * There is one executor with a single thread, so activation runs queue behind each other in
     * submission order instead of overlapping.
     */
    public static final ExecutorService executor =
        Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Locks the controls, then runs a StatusRefreshTask on the single background executor.
     *
     * @param action when non-null, lastView is cleared first.
     */
    public static void startActivation(
        Activity activity,
        Button enableExitButton,
        Button activateButton,
        Button newKeyButton,
        Button cancelButton,
        Button forgetButton,
        EditText codeInput,
        TextView lastView,
        TextView statusView,
        TextView deviceView,
        TextView cancelHint,
        ServiceContext registration,
        Function0 changed,
        Function0 mayCancel,
        Function0 exitRunning,
        Function0 action,
        Function1 formatter,
        BooleanRef busy,
        BooleanRef keyMissing,
        BooleanRef cancelOffered,
        ObjectRef shownState
    ) {
        // busy is set before the task is queued, so a refreshButtons call made in the meantime
        // keeps the cancel and enable-exit buttons disabled.
        busy.element = true;
        // EditText and Button both extend TextView, so one list covers all six controls.
        Iterator iterator = CollectionsKt.listOf(new TextView[]{
            enableExitButton, codeInput, activateButton, newKeyButton, cancelButton, forgetButton
        }).iterator();
        while (iterator.hasNext()) ((TextView) iterator.next()).setEnabled(false);
        // Recolour the buttons for their disabled state.
        Iterator buttons = CollectionsKt.listOf(new Button[]{
            enableExitButton, activateButton, newKeyButton, cancelButton, forgetButton
        }).iterator();
        while (buttons.hasNext()) styleButton((Button) buttons.next());
        // This runs on the calling thread before the task exists, so the task never sees the old
        // text in lastView.
        if (action != null) lastView.setText("");
        StatusRefreshTask task =
            new StatusRefreshTask(
                activity,
                activateButton,
                newKeyButton,
                cancelButton,
                forgetButton,
                enableExitButton,
                codeInput,
                lastView,
                statusView,
                deviceView,
                cancelHint,
                registration,
                action,
                changed,
                mayCancel,
                exitRunning,
                formatter,
                busy,
                keyMissing,
                cancelOffered,
                shownState
            );
        // execute returns at once. startActivation finishes with the controls disabled and the run
        // still pending on the executor thread.
        executor.execute(task);
    }

    /** Updates buttons and the disabled-field hint from the current snapshot and the locks. */
    public static void refreshButtons(
        Function0 mayCancel,
        Button cancelButton,
        BooleanRef busy,
        TextView cancelHint,
        BooleanRef cancelOffered,
        ObjectRef shownState,
        Button enableExitButton,
        Function0 exitRunning,
        Button activateButton,
        Button newKeyButton,
        Button forgetButton
    ) {
        // mayCancel is called once per refresh and drives both the cancel button and the hint.
        boolean cancelAllowed = ((Boolean) mayCancel.invoke()).booleanValue();
        // While busy is set, cancel stays disabled even when mayCancel returns true.
        cancelButton.setEnabled(!busy.element && cancelAllowed);
        // The hint shows only when cancellation was offered and cancelling is not allowed.
        cancelHint.setVisibility((!cancelOffered.element || cancelAllowed) ? View.GONE : View.VISIBLE);
        // shownState is null until some status has been stored, and a null state hides the
        // enable-exit button.
        ActivationStatus state = (ActivationStatus) shownState.element;
        // Enable-exit is shown only for a DelayState status while exitRunning returns false.
        boolean showEnableExit =
            state != null && !((Boolean) exitRunning.invoke()).booleanValue() && (state instanceof DelayState);
        // Visibility and enabled state are set independently, so the button can be shown but still
        // disabled while busy.
        enableExitButton.setVisibility(showEnableExit ? View.VISIBLE : View.GONE);
        enableExitButton.setEnabled(!busy.element);
        // Restyling comes after the enabled flags change, so each button's colours match its new
        // state.
        Iterator iterator = CollectionsKt.listOf(new Button[]{
            enableExitButton, activateButton, newKeyButton, cancelButton, forgetButton
        }).iterator();
        while (iterator.hasNext()) styleButton((Button) iterator.next());
    }

    public static Button createButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        // Scaled pixels, so the text follows the user's font scale.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        // This sets a 52 dp minimum height, converted to pixels for the current screen density.
        button.setMinHeight(dpToPx(context, 52));
        // The flag is boxed to a Boolean. Because styleButton compares the tag with Boolean.TRUE,
        // replacing the tag later makes the button style as secondary.
        button.setTag(primary);
        styleButton(button);
        return button;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 1 dp at density
        // 1.5 gives 1.5 + 0.5 = 2.0, so 2 px.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /** Colours a button by its enabled state and the primary flag stored in its tag. */
    public static void styleButton(Button button) {
        boolean primary = Intrinsics.areEqual(button.getTag(), Boolean.TRUE);
        // The enabled check comes first, so a disabled primary button looks the same as any other
        // disabled button.
        ButtonColors palette = !button.isEnabled()
            ? new ButtonColors(-8551798, 0, -12894136)
            : primary ? new ButtonColors(-1, -13670696, -13670696)
            : new ButtonColors(-1511688, 0, -10851441);
        button.setTextColor(palette.textColor);
        // Each call builds a new drawable, so buttons never share one mutable background.
        GradientDrawable shape = new GradientDrawable();
        Context context = button.getContext();
        shape.setCornerRadius(dpToPx(context, 14));
        shape.setColor(palette.fillColor);
        Context context2 = button.getContext();
        // The primary palette uses the same fill and stroke colour, so its outline merges with the
        // fill.
        shape.setStroke(dpToPx(context2, 1), palette.strokeColor);
        button.setBackground(shape);
    }

    public static LinearLayout.LayoutParams createParams(Context context, int marginTopDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the top margin is set; the width fills the parent and the height wraps the content.
        params.topMargin = dpToPx(context, marginTopDp);
        return params;
    }

    public static TextView createLabel(Context context, String text, float size, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        return view;
    }
}
