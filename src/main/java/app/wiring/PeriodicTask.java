/*
 * Repeats a refresh on a timer, picked by kind: kind 0 refreshes a LauncherActivity every second
 * on its handler, and any other kind updates through a RunnableScheduler every two seconds. Each
 * run schedules the next one. Kind 0 always does so, while other kinds stop once the scheduler is
 * hidden or detached.
 */
package app.wiring;

import com.pelmevik.agent.LauncherActivity;

import app.activation.RunnableScheduler;


public final class PeriodicTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LauncherActivity launcherActivity = (LauncherActivity) this.target;
                launcherActivity.refreshUi();
                // re-post itself every second
                launcherActivity.handler.postDelayed(this, 1000L);
                return;
            default:
                RunnableScheduler runnableScheduler = (RunnableScheduler) this.target;
                // After a skipped run nothing is rescheduled, so the task must be posted again
                // from elsewhere to resume.
                if (runnableScheduler.visible && !runnableScheduler.detached) {
                    runnableScheduler.update.invoke();
                    runnableScheduler.scheduler.invoke(this, 2000L);
                    return;
                }
                return;
        }
    }
}
