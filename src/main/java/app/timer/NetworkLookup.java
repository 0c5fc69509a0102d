package app.timer;

import com.pelmevik.agent.wg.WgNative;

import java.util.concurrent.Callable;

import app.activation.WgTunnel;
import app.activation.WgStatus;
import kotlin.jvm.functions.Function0;

/**
 * Work for the WireGuard thread. Kind 1 runs a block and answers its result. Kind 2 reads the
 * tunnel's status from the native device: the newest handshake over all peers (null when there
 * was none) and the summed rx and tx bytes; null while no device is on.
 */
public final class NetworkLookup implements Callable<Object> {
    public final int kind;
    public final Object target;

    public NetworkLookup(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() {
        if (kind == 1) {
            return ((Function0) target).invoke();
        }
        int handle = ((WgTunnel) target).tunnelHandle;
        String config = handle < 0 ? null : WgNative.wgGetConfig(handle);
        if (config == null) {
            return null;
        }
        long handshake = 0L;
        long rx = 0L;
        long tx = 0L;
        for (String line : config.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1).trim();
            switch (key) {
                case "last_handshake_time_sec":
                    handshake = Math.max(handshake, Long.parseLong(value));
                    break;
                case "rx_bytes":
                    rx += Long.parseLong(value);
                    break;
                case "tx_bytes":
                    tx += Long.parseLong(value);
                    break;
                default:
                    break;
            }
        }
        return new WgStatus(handshake > 0L ? Long.valueOf(handshake) : null, rx, tx);
    }
}
