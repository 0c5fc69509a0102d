/*
 * Runs the TUN read loop. Each pass polls the TUN and a wake descriptor for up to 200 ms, reads
 * ready data into the shared buffer and passes positive byte counts to a forwarding callback. The
 * loop ends when a read returns a negative count, the poll reports the TUN closed or the wake
 * descriptor fired, or the enclosing job is no longer active. The poll goes through
 * CallbackAdapter kind 0 and the read and forward steps through Backend, so the loop itself only
 * interprets their results.
 */
package app.vpn.tunnel;

import android.util.Log;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads packets from the TUN and hands them on until the TUN closes, a teardown
 * wakes the reader, or its job is no longer active.
 */
public final class PacketReader {
    public final PacketRouter router;
    public final FileDescriptor wakeFd;
    public final FileInputStream input;
    public final PacketBuilder packetBuilder;
    /**
     * One 32768-byte buffer serves every read. The router gets only the length, and the next
     * read overwrites the bytes.
     */
    public final byte[] buffer = new byte[32768];

    public PacketReader(FileInputStream input, PacketRouter router, PacketBuilder packetBuilder, FileDescriptor wakeFd) {
        this.input = input;
        this.router = router;
        this.packetBuilder = packetBuilder;
        this.wakeFd = wakeFd;
    }

    public final void readLoop(CoroutineScope scope) throws IOException {
        Log.i("PacketReader", "PacketReader started — reading TUN");
        CoroutineContext context = scope.getCoroutineContext();
        // The context may have no Job. A null job counts as active, so the loop then ends only
        // through the TUN or the wake descriptor.
        Job lifecycle = (Job) context.get(Job.Key);
        FileDescriptor tunFd = input.getFD();
        Function1 poll = new CallbackAdapter(0, tunFd, this);
        Function1 read = new Backend(this, 1);
        try {
            byte[] buf = buffer;
            Function1 forward = new Backend(this, 0);
            while (true) {
                ReaderState outcome;
                // Checked before every poll, so an inactive job is noticed within about one 200 ms
                // poll timeout.
                if (!(lifecycle == null || lifecycle.isActive())) {
                    outcome = ReaderState.STOPPED;
                } else {
                    // Ordinal 1 and any unlisted ordinal poll again, and ordinal 2 ends the loop
                    // as CLOSED.
                    switch (((PollResult) poll.invoke(Integer.valueOf(200))).ordinal()) {
                        case 0: { // data on the TUN
                            int n = ((Number) read.invoke(buf)).intValue();
                            // A negative count ends the loop as CLOSED. Zero bytes are not
                            // forwarded, and the loop polls again.
                            if (n >= 0) {
                                if (n != 0) {
                                    forward.invoke(n);
                                }
                                continue;
                            }
                            outcome = ReaderState.CLOSED;
                            break;
                        }
                        case 1:
                            continue;
                        case 2:
                            outcome = ReaderState.CLOSED;
                            break;
                        case 3: // the wake descriptor fired
                            outcome = ReaderState.WOKEN;
                            break;
                        default:
                            continue;
                    }
                }
                if (outcome == ReaderState.STOPPED) {
                    // For an inactive job this throws its CancellationException, so the caller
                    // sees cancellation rather than a normal return and the log line below is not
                    // reached.
                    JobKt.ensureActive(context);
                }
                Log.i("PacketReader", outcome == ReaderState.WOKEN
                        ? "woken by a teardown — PacketReader ends" : "TUN closed — PacketReader ends");
                return;
            }
        } catch (Exception e) {
            // Every exception is rethrown unchanged; only an IOException is logged first.
            if (e instanceof IOException) Log.w("PacketReader", "PacketReader exited via IOException", e);
            throw e;
        }
    }
}
