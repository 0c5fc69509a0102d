/*
 * Groups a post function, a remove function, an update and one PeriodicTask built over this object,
 * plus the visible and detached flags that StatusTextView updates to decide whether the task may
 * be posted.
 */
package app.activation;

import app.wiring.BoundCallback;
import app.wiring.PeriodicTask;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RunnableScheduler {
    public final Function2 scheduler;
    public final Function1 unscheduler;
    public boolean visible;
    public boolean detached;
    public final Function0 update;
    public final PeriodicTask task;

    public RunnableScheduler(PostDelayedRef scheduler, RemoveCallbackRef unscheduler, BoundCallback update) {
        this.scheduler = scheduler;
        this.unscheduler = unscheduler;
        this.update = update;
        this.task = new PeriodicTask(1, this);
    }
}
