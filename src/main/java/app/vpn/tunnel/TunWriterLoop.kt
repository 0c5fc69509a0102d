/*
 * Moves packets from the control and data queues onto the TUN interface until the scope ends or a
 * queue closes. However the loop exits, pooled buffers of unsent data packets are released, the
 * control queue is reset and both depth counters are zeroed.
 */
package app.vpn.tunnel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

internal suspend fun PacketRouter.tunWriterLoop(scope: CoroutineScope) {
    try {
        while (scope.isActive) {
            if (!shouldSkipWrite()) {
                // The control queue's clause is registered first, so it is preferred
                val packet = select<PacketWrite?> {
                    controlQueue.delegate.onReceiveCatching { it.getOrNull() }
                    dataQueue.onReceiveCatching { it.getOrNull() }
                } ?: break
                writePacket(packet)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("PacketForwarder", "TUN writer crashed", e)
    } finally {
        // Return pooled buffers of packets still waiting in the data queue
        var result = dataQueue.tryReceive()
        // tryReceive fails once the data queue is empty or closed, which ends the drain.
        while (result.isSuccess) {
            val packet = result.getOrThrow()
            if (packet.fromPool) {
                BufferPool.release(packet.buffer)
            }
            result = dataQueue.tryReceive()
        }
        controlQueue.reset()
        VpnGlobalState.tunControlDepth.set(0)
        VpnGlobalState.tunDataDepth.set(0)
    }
}
