/*
 * Starts a tunnel through the native wg-go library and reads its status, keeping native work on
 * one single-thread executor. start wraps doStart, which loads the library once, asks host to run
 * a TurnOnTask, then protects the tunnel's IPv4 and IPv6 sockets through the caller's protector
 * and records the handle in tunnelHandle. activeHandle is the state the two share: doStart resets
 * it to -1 only on full success, and start's finally turns off any handle still left there. Each
 * step's duration goes to timings under a fixed label, even when the step throws.
 */
package app.activation;

import com.pelmevik.agent.wg.WgNative;

import app.timer.NetworkLookup;
import app.vpn.tunnel.TunHandle;
import app.vpn.tunnel.PrivateKeyRunner;
import app.vpn.tunnel.TimingLogger;
import app.vpn.tunnel.VpnErrorHandler;
import app.wiring.NamedThreadFactory;
import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.internal.Intrinsics;

public final class WgTunnel {
    public final WgBackend nativeBridge;
    public final Function1 host;
    /**
     * Upper bound in milliseconds that readStatus waits for an answer; fixed at 1000 by the
     * constructor.
     */
    public final long timeoutMillis;
    public final Function2 timings;
    public final Function1 notifier;
    public final Function0 clock;
    /**
     * Handle of the confirmed tunnel, set only after its sockets are protected; -1 until then.
     */
    public int tunnelHandle;
    /**
     * Handle that start must turn off if the call ends before doStart confirms it; -1 means
     * nothing to clean up.
     */
    public int activeHandle;
    /**
     * Set only after System.loadLibrary succeeds, so a failed load is tried again on the next
     * doStart.
     */
    public boolean libraryLoaded;
    /**
     * One worker thread, so every block from runExclusive and every status read runs in
     * submission order, never concurrently.
     */
    public final ExecutorService executor;
    public volatile boolean stopped;

    public WgTunnel(PrivateKeyRunner host) {
        WgBackend nativeBridge = KeyFiles.NATIVE;
        TimingLogger timings = TimingLogger.logger;
        VpnErrorHandler notifier = VpnErrorHandler.STEP_FAILURE_LOG;
        ValueSupplier clock = ValueSupplier.MONOTONIC_MILLIS;
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
        Intrinsics.checkNotNullExpressionValue(newSingleThreadExecutor, "newSingleThreadExecutor(...)");
        this.nativeBridge = nativeBridge;
        this.host = host;
        this.timeoutMillis = 1000L;
        this.timings = timings;
        this.notifier = notifier;
        this.clock = clock;
        this.executor = newSingleThreadExecutor;
        this.tunnelHandle = -1;
        this.activeHandle = -1;
    }

    /**
     * Returns doStart's result, or rethrows its exception, only after cleaning up activeHandle.
     */
    public static final TunnelResult start(WgTunnel tunnel, TunHandle device, String settings, Function1 protector) {
        Function1 notifier = tunnel.notifier;
        Function2 timings = tunnel.timings;
        Function0 clock = tunnel.clock;
        try {
            return tunnel.doStart(device, settings, protector);
        } finally {
            // A device that was turned on but never confirmed is turned off again.
            int handle = tunnel.activeHandle;
            // Cleared before the native call, so a failing turn-off does not leave the handle
            // behind for a later call.
            tunnel.activeHandle = -1;
            if (handle >= 0) {
                try {
                    long startedAt = ((Number) clock.invoke()).longValue();
                    try {
                        WgNative.wgTurnOff(handle);
                    } finally {
                        try {
                            timings.invoke("turnOff", ((Number) clock.invoke()).longValue() - startedAt);
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure of the turn-off is reported and swallowed, so cleanup never
                    // replaces the result or exception of doStart.
                    notifier.invoke("turnOff of a device that did not start");
                }
            }
        }
    }

    /**
     * Runs block on the executor's single thread and blocks the caller until it finishes, however
     * long that takes.
     */
    public final Object runExclusive(Function0 block) {
        NetworkLookup task = new NetworkLookup(1, block);
        Future future = executor.submit(task);
        Intrinsics.checkNotNullExpressionValue(future, "submit(...)");
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Retried after an interrupt, because the task keeps running and its result
                    // must still be collected.
                    return future.get();
                } catch (InterruptedException e) {
                    // Keep waiting and restore the interrupt flag afterwards.
                    interrupted = true;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Only the cause's simple class name is kept; its message and stack trace are
                    // dropped.
                    throw new IllegalStateException("WireGuard thread failed: "
                            + (cause != null ? cause.getClass().getSimpleName() : null));
                }
            }
        } finally {
            // Re-raising the interrupt lets the caller still see that it was interrupted while
            // waiting.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Maps failures to BlockedState codes; only Errors other than UnsatisfiedLinkError from the
     * turn-on step, VirtualMachineError from protect, and NoWhenBranchMatchedException for an
     * unexpected outcome escape.
     */
    public final TunnelResult doStart(TunHandle device, String settings, Function1 protector) {
        // Stays true when both sockets are negative, so a tunnel with no socket to protect still
        // counts as started.
        boolean protectedAll = true;
        Function2 timings = this.timings;
        Function0 clock = this.clock;
        if (!libraryLoaded) {
            try {
                long startedAt = ((Number) clock.invoke()).longValue();
                try {
                    System.loadLibrary("wg-go");
                } finally {
                    try {
                        // Timing is recorded in finally, so a failed load still reports how long
                        // it took.
                        timings.invoke("load", ((Number) clock.invoke()).longValue() - startedAt);
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
                libraryLoaded = true;
            } catch (Throwable e) {
                return new BlockedState("LIBRARY_MISSING");
            }
        }
        Outcome outcome;
        try {
            long startedAt = ((Number) clock.invoke()).longValue();
            try {
                // The host runs the TurnOnTask and returns an Outcome: ObjectValue with a
                // handle or UnreadableResult with an error.
                outcome = (Outcome) host.invoke(new TurnOnTask(device, this, settings, 0));
            } finally {
                try {
                    timings.invoke("withPrivateKey+turnOnKey", ((Number) clock.invoke()).longValue() - startedAt);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // A missing native symbol here gets the same code as a failed load.
            return new BlockedState("LIBRARY_MISSING");
        } catch (Exception e) {
            return new BlockedState("START_FAILED");
        }
        if (outcome instanceof ObjectValue) {
            int handle = ((Number) ((ObjectValue) outcome).value).intValue();
            // A negative handle from the native side means turn-on failed.
            if (handle < 0) {
                return new BlockedState("TURN_ON_FAILED");
            }
            try {
                long startedAt = ((Number) clock.invoke()).longValue();
                try {
                    // Both tunnel sockets must be excluded from the VPN; negative ones do not exist.
                    List sockets = CollectionsKt.listOf(new Integer[]{WgNative.wgGetSocketV4(handle), WgNative.wgGetSocketV6(handle)});
                    for (Object socket : sockets) {
                        int fd = ((Number) socket).intValue();
                        // Stops at the first socket the protector refuses; e.g. if the v4 fd 12 is
                        // refused, the v6 fd 13 is never tried.
                        if (fd >= 0 && !(Boolean) protector.invoke(fd)) {
                            protectedAll = false;
                            break;
                        }
                    }
                } finally {
                    try {
                        timings.invoke("protect", ((Number) clock.invoke()).longValue() - startedAt);
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
            } catch (Throwable e) {
                if (e instanceof VirtualMachineError) {
                    throw (VirtualMachineError) e;
                }
                // Any other throwable while reading or protecting sockets becomes START_FAILED;
                // returning leaves activeHandle as it is, so start turns off whatever it holds.
                return new BlockedState("START_FAILED");
            }
            if (!protectedAll) {
                return new BlockedState("PROTECT_FAILED");
            }
            // Clearing activeHandle confirms the handle, so start's finally will not turn it off.
            tunnelHandle = handle;
            activeHandle = -1;
            return StartedState.INSTANCE;
        }
        if (!(outcome instanceof UnreadableResult)) {
            throw new NoWhenBranchMatchedException();
        }
        // Key errors are prefixed with KEY: to keep them apart from the start codes; e.g. error X
        // gives KEY:X.
        return new BlockedState("KEY:" + ((UnreadableResult) outcome).reason);
    }

    /**
     * Runs a status lookup on the same single thread, so it waits behind any block queued by
     * runExclusive.
     */
    public final WgStatus readStatus() {
        WgStatus status = null;
        try {
            // A timed-out get does not cancel the task; it stays queued or running on the worker.
            status = (WgStatus) executor.submit(new NetworkLookup(2, this)).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // No status when the WireGuard thread fails or does not answer in time.
        }
        return status;
    }
}
