/*
 * Passes each payload from the receive buffer to handleIncoming until the buffer ends.
 * Cancellation is rethrown; other errors are logged and close the session.
 */
package app.vpn.tunnel

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun TcpSession.tcpSessionReader() {
    try {
        for (payload in receiveBuffer) handleIncoming(payload)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("TcpSession", "TCP session error →:$dstPort: ${e.javaClass.simpleName}")
        close()
    }
}
