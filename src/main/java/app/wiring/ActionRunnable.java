package app.wiring;

import com.pelmevik.agent.LauncherActivity;

import app.compat.TunnelHelpers;
import app.timer.ModeChoice;

import kotlin.jvm.functions.Function0;

/**
 * Kind 0 runs on the launcher's worker: it looks up whether the device holds an activation, which
 * alone decides vpnEnabled, and hands the redraw to the main thread as kind 2. Kind 1 runs a
 * Function0.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                LauncherActivity activity = (LauncherActivity) this.target;
                // Reads the registration file, so it stays off the main thread.
                activity.vpnEnabled = TunnelHelpers.loadTunnelConfig(activity) != null;
                activity.runOnUiThread(new ActionRunnable(2, activity));
                return;
            }
            case 1:
                ((Function0) this.target).invoke();
                return;
            default: {
                LauncherActivity activity = (LauncherActivity) this.target;
                // The rows took vpnEnabled once in onCreate; binding them again lets the server row
                // follow a later change.
                for (ModeChoice choice : activity.buildChoices()) {
                    EntryViewHolder holder = activity.choiceViews.get(choice.mode);
                    if (holder != null) {
                        LauncherActivity.bindChoice(holder, choice);
                    }
                }
                activity.refreshUi();
                return;
            }
        }
    }
}
