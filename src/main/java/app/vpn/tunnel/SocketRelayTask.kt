/*
 * Relays bytes read from a server socket back to the app as TCP segments written through the tun
 * path. run reads up to 32768 bytes at a time and records first-byte and response timings on the
 * first non-empty read. Under the session mutex it then reserves sequence numbers for segments of
 * at most 1460 payload bytes, builds them into pooled buffers and queues them on the session's
 * data queue. End of stream sends FIN+ACK, and a full queue sends a reset and closes the session.
 * The finally block releases the session through LockedRelease without cancellation.
 */
package app.vpn.tunnel

import java.net.Socket
import kotlin.concurrent.withLock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Handles the read side of one socket for one TcpSession; mutex guards state and sequence numbers,
 * while lock guards closed and tunWriteDataQueue.
 */
class SocketRelayTask(
    private val socket: Socket,
    private val connection: TcpSession
) {
    suspend fun run() {
        // Paired with the decrement in finally, so the counter covers exactly the lifetime of this
        // run.
        VpnGlobalState.getIoBusy().incrementAndGet()
        // Local flag kept apart from connection.firstByteReceived and checked in finally to count
        // sessions that never got an answer.
        var firstRead = false
        try {
            val input = socket.getInputStream()
            val buf = ByteArray(32768)
            // Cancellation is seen only between reads, because input.read blocks.
            while (currentCoroutineContext().isActive) {
                val n = input.read(buf)
                if (n == -1) {
                    // The server has finished: the app gets our FIN before the session closes.
                    connection.mutex.withLock {
                        // In any other state the loop ends without sending FIN.
                        if (connection.state == TcpState.ESTABLISHED || connection.state == TcpState.FIN_WAIT) {
                            connection.writeToTun(PacketBuilder.buildTcpSegment(
                                connection.dstIp, connection.srcIp, connection.dstPort, connection.srcPort,
                                connection.seqNumber, connection.ackNumber, 0x11 // ACK+FIN
                            ))
                        }
                    }
                    break
                }
                val now = System.currentTimeMillis()
                connection.lastActivityMs = now
                connection.bytesUp.addAndGet(n.toLong())

                if (!firstRead && n > 0) {
                    firstRead = true
                    connection.firstByteReceived = true
                    // Time from session connect to the first server byte.
                    val delta = now - connection.connectTimeMs
                    VpnGlobalState.getTcpFirstByteCount().incrementAndGet()
                    VpnGlobalState.getTcpFirstByteMsTotal().addAndGet(delta)
                    VpnGlobalState.raiseMax(VpnGlobalState.getTcpFirstByteMsMax(), delta)
                    val first = connection.firstWriteMs
                    // A zero firstWriteMs means no write was recorded, so no round-trip sample
                    // is taken.
                    if (first > 0L) {
                        val rtt = now - first
                        VpnGlobalState.getTcpResponseCount().incrementAndGet()
                        VpnGlobalState.getTcpResponseMsTotal().addAndGet(rtt)
                        VpnGlobalState.raiseMax(VpnGlobalState.getTcpResponseMsMax(), rtt)
                    }
                }

                // Split the read into segments of at most 1460 payload bytes
                val segCount = (n + 1460 - 1) / 1460
                val seqs = LongArray(segCount)
                val sizes = IntArray(segCount)
                var ack = 0L
                var established = false
                // All ranges for this read are taken and seqNumber moved past them in one locked
                // step, so they stay contiguous.
                connection.mutex.withLock {
                    if (connection.state == TcpState.ESTABLISHED || connection.state == TcpState.FIN_WAIT) {
                        established = true
                        ack = connection.ackNumber
                        var p = 0
                        for (i in 0 until segCount) {
                            val len = minOf(1460, n - p)
                            seqs[i] = connection.seqNumber
                            sizes[i] = len
                            // Wraps modulo 2^32, e.g. 0xFFFFFF00 + 1460 becomes 0x4B4.
                            connection.seqNumber = (seqs[i] + len) and 0xFFFFFFFFL
                            p += len
                        }
                    }
                }
                // Bytes read outside ESTABLISHED and FIN_WAIT are not forwarded, and reading
                // continues.
                if (!established) continue

                // Runs after numbers are reserved and before any pool buffer is taken.
                connection.awaitBackpressure()

                val packets = arrayOfNulls<ByteArray>(segCount)
                var reset = false
                try {
                    var off = 0
                    for (i in 0 until segCount) {
                        val len = sizes[i]
                        // Pool access is synchronized on the class; an empty pool falls back to a
                        // new 1500-byte array.
                        val pkt = synchronized(BufferPool::class.java) {
                            if (BufferPool.free.isEmpty()) null else BufferPool.free.removeLast()
                        } ?: ByteArray(1500)
                        packets[i] = pkt
                        // Replaces the payload length with the full packet length returned by the
                        // builder.
                        sizes[i] = PacketBuilder.writeTcpSegment(
                            pkt,
                            connection.dstIpInt,
                            connection.srcIpInt,
                            connection.dstPort,
                            connection.srcPort,
                            seqs[i],
                            ack,
                            buf,
                            off,
                            len
                        )
                        off += len
                    }
                    for (i in 0 until segCount) {
                        val packet = PacketWrite(packets[i]!!, sizes[i], true, ChannelType.DATA, null)
                        // null means the session is already closed
                        val queued = connection.lock.withLock {
                            // trySend never suspends; false means the packet was not queued.
                            if (connection.closed) null else connection.tunWriteDataQueue.trySend(packet).isSuccess
                        } ?: break
                        if (queued) {
                            val depth = VpnGlobalState.getTunDataDepth().incrementAndGet()
                            val peak = VpnGlobalState.getTunDataMaxDepth()
                            if (depth > peak.get()) {
                                // accumulateAndGet with max keeps the peak correct if other
                                // threads raise it at the same time.
                                peak.accumulateAndGet(depth, Math::max)
                            }
                            // The queue now owns this buffer
                            packets[i] = null
                            continue
                        }
                        // Queue full: reset the connection
                        VpnGlobalState.getTunDataDrops().incrementAndGet()
                        connection.writeToTun(
                            PacketBuilder.buildReset(
                                connection.dstIp,
                                connection.srcIp,
                                connection.dstPort,
                                connection.srcPort,
                                0L,
                                0L,
                                false
                            )
                        )
                        reset = true
                        break
                    }
                } finally {
                    // Releases every buffer the queue did not take: those left after a break, or
                    // all of them if building threw.
                    for (pkt in packets) {
                        if (pkt != null) {
                            BufferPool.release(pkt)
                        }
                    }
                }

                // Measured from the read timestamp, so it includes the backpressure wait and
                // queuing.
                val elapsed = System.currentTimeMillis() - now
                VpnGlobalState.getSendBatchCount().incrementAndGet()
                VpnGlobalState.getSendBatchMillis().addAndGet(elapsed)
                VpnGlobalState.raiseMax(VpnGlobalState.getSendBatchMaxMillis(), elapsed)
                if (reset) {
                    // Closing happens only after the batch statistics are recorded, and it ends
                    // the loop.
                    connection.close()
                    break
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine stays cancelled; the finally block still runs.
            throw e
        } catch (e: Exception) {
            // Read or send errors end the relay quietly
        } finally {
            VpnGlobalState.getIoBusy().decrementAndGet()
            // Counts the session as unanswered when bytesDown is non-zero but this relay never
            // read a byte.
            if (!firstRead && connection.bytesDown.get() > 0L) {
                VpnGlobalState.getTcpUnanswered().incrementAndGet()
            }
            // NonCancellable lets the release finish its suspending work even when run ends by
            // cancellation.
            withContext(NonCancellable) {
                LockedRelease.run(connection)
            }
        }
    }
}
