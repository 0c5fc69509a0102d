/*
 * Status text that runs its scheduler's task only while its window is visible and it is still
 * attached. Visibility changes remove the task and, if allowed, repost it at once; detaching
 * removes it for good.
 */
package app.activation;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.wiring.BoundCallback;
import kotlin.jvm.internal.Intrinsics;

public final class StatusTextView extends TextView {
    /**
     * Posting and removing go through this view's own message queue, so the task runs on the UI
     * thread.
     */
    public final RunnableScheduler scheduler = new RunnableScheduler(
            new PostDelayedRef(2, this, "postDelayed", "postDelayed(Ljava/lang/Runnable;J)Z"),
            new RemoveCallbackRef(1, this, "removeCallbacks", "removeCallbacks(Ljava/lang/Runnable;)Z"),
            new BoundCallback(10, this));
    public static final int DEFAULT_STATE = 0;

    public StatusTextView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        setTextColor(-5654836);
        setGravity(Gravity.CENTER);
        // Full width, wrapping height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 16 dp in pixels; e.g. density 2.0 gives a 32 px top margin.
        layoutParams.topMargin = (int) (16 * getResources().getDisplayMetrics().density);
        setLayoutParams(layoutParams);
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        RunnableScheduler runnableScheduler = this.scheduler;
        // Removing first means repeated visibility changes never leave two copies queued.
        runnableScheduler.unscheduler.invoke(runnableScheduler.task);
        // Any other visibility keeps the task stopped.
        runnableScheduler.visible = visibility == View.VISIBLE;
        if (runnableScheduler.visible && !runnableScheduler.detached) {
            runnableScheduler.scheduler.invoke(runnableScheduler.task, 0L);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        RunnableScheduler runnableScheduler = this.scheduler;
        // Set before removing and never cleared, so a later visibility change cannot restart the
        // task.
        runnableScheduler.detached = true;
        runnableScheduler.unscheduler.invoke(runnableScheduler.task);
        super.onDetachedFromWindow();
    }
}
