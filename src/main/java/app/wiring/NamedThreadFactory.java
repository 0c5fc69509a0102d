package app.wiring;

import java.util.concurrent.ThreadFactory;

/**
 * Names the single worker thread of each executor after its user: 0 the launcher screen, 2 the
 * activation runs, 3 the WireGuard tunnel.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        String name = switch (this.kind) {
            case 0 -> "launcher-worker";
            case 2 -> "activation";
            case 3 -> "wireguard";
            default -> "worker-" + this.kind;
        };
        Thread thread = new Thread(runnable, name);
        // A worker never keeps the process alive on its own.
        thread.setDaemon(true);
        return thread;
    }
}
