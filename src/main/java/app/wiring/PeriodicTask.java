package app.wiring;

import com.pelmevik.agent.LauncherActivity;

import app.activation.RunnableScheduler;

import java.util.concurrent.ExecutorService;

/**
 * Kind 0 refreshes the launcher UI every second. Other kinds tick a RunnableScheduler every 2000
 * ms.
 */
public final class PeriodicTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        Long l;
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                LauncherActivity launcherActivity = (LauncherActivity) obj;
                ExecutorService executorService = LauncherActivity.backgroundExecutor;
                launcherActivity.refreshUi();
                // re-post itself every second
                launcherActivity.handler.postDelayed(this, 1000L);
                return;
            default:
                RunnableScheduler runnableScheduler = (RunnableScheduler) obj;
                // The chain continues only while the scheduler is visible and not detached. Once
                // either check fails, this run does not reschedule itself and the chain stops.
                if (runnableScheduler.visible && !runnableScheduler.detached) {
                    runnableScheduler.update.invoke();
                    l = 2000L;
                    runnableScheduler.scheduler.invoke(this, l);
                    return;
                }
                return;
        }
    }
}
