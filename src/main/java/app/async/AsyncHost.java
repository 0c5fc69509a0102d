package app.async;

import android.os.Handler;

/** The handler that a main-thread dispatcher posts its work to. */
public final class AsyncHost {
    public final Handler handler;

    public AsyncHost(Handler handler) {
        this.handler = handler;
    }
}
