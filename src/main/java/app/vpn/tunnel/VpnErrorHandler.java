/*
 * One Function1 class whose opMode picks a small callback. The callbacks count reader packets, log
 * an exception, test network capabilities, log a failed WireGuard step, do nothing, or turn a byte
 * into unsigned decimal text. Static instances cover modes 0 to 4 and 6. VpnWorker mode 5 passes
 * the exception to READER_ERROR_LOG when the drop-reader pipe cannot be made.
 */
package app.vpn.tunnel;

import android.net.NetworkCapabilities;
import android.util.Log;

public final class VpnErrorHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final VpnErrorHandler PACKET_COUNTER;
    public static final VpnErrorHandler LOCKDOWN_ERROR_LOG;
    public static final VpnErrorHandler READER_ERROR_LOG;

    public static final VpnErrorHandler CAPABILITY_CHECK = new VpnErrorHandler(3);
    public static final VpnErrorHandler STEP_FAILURE_LOG = new VpnErrorHandler(4);
    public static final VpnErrorHandler BYTE_TO_STRING = new VpnErrorHandler(6);

    public final int opMode;

    /**
     * Mode 1 logs the lockdown message and any other mode logs the paused-TUN one; only the
     * exception's class name is logged, not its message.
     */
    public final void logFailure(Exception error) {
        switch (this.opMode) {
            case 1:
                Log.w("ShieldVpnService", "lockdown state not readable: " + error.getClass().getSimpleName());
                return;
            default:
                Log.w("ShieldVpnService", "wireguard: no reader for the paused TUN (" + error.getClass().getSimpleName() + ") — it stays open, unread");
                return;
        }
    }

    static {
        PACKET_COUNTER = new VpnErrorHandler(0);
        LOCKDOWN_ERROR_LOG = new VpnErrorHandler(1);
        READER_ERROR_LOG = new VpnErrorHandler(2);
    }

    public VpnErrorHandler(int mode) {
        super(1);
        this.opMode = mode;
    }

    @Override
    public final java.lang.Object invoke(java.lang.Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.opMode) {
            case 0:
                VpnGlobalState.readerPackets.incrementAndGet();
                return unit;
            case 1:
                logFailure((Exception) obj);
                return unit;
            case 2:
                logFailure((Exception) obj);
                return unit;
            case 3:
                boolean notVpn = false;
                NetworkCapabilities networkCapabilities = (NetworkCapabilities) obj;
                // Returns true when the capabilities are null or lack NET_CAPABILITY_NOT_VPN.
                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    notVpn = true;
                }
                return Boolean.valueOf(!notVpn);
            case 4:
                String step = (String) obj;
                Log.w("ShieldVpnService", "wireguard: " + step + " failed");
                return unit;
            // Mode 5 has no static instance here and returns Unit.
            case 5:
                return unit;
            default:
                // Any Number is cut to a byte, then masked: Integer 200 gives byte -56 and the
                // text "200", and -1 gives "255".
                byte value = ((Number) obj).byteValue();
                return String.valueOf(value & 255);
        }
    }
}
