/*
 * Terminates one TCP flow seen on the TUN device: handleIncoming parses each IPv4/TCP packet from
 * the app, a bare SYN makes connect open a protected socket to the destination and answer with
 * SYN+ACK, and the app's ACK moves the session to ESTABLISHED and starts SocketRelayTask. After
 * that onDataReceived writes app payload to the server and ACKs it, with every reply packet queued
 * on the control TUN queue through sendPacket. The coroutine mutex orders packet handling, while
 * the ReentrantLock guards closed, socket and the state changes that race with close(). close()
 * tears everything down once and reports the session through onClose.
 */
package app.vpn.tunnel

import android.net.VpnService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class TcpSession(
    @JvmField val srcIp        : String,
    @JvmField val srcPort      : Int,
    @JvmField val dstIp        : String,
    @JvmField val dstPort      : Int,
    private val vpnService   : VpnService,
    private val tunWriteControlQueue: TunControlQueue,
    val tunWriteDataQueue  : Channel<PacketWrite>,
    private val scope        : CoroutineScope,
    private val onClose      : (TcpSession) -> Unit,
    private val newSocket    : () -> Socket
) {
    // ── State ─────────────────────────────────────────────────────────────────
    @Volatile
    var firstByteReceived = false

    @Volatile var forwarding  = false
    /**
     * Not volatile, but every shown read and write happens while holding lock.
     */
    var closed     = false

    @Volatile private var socket: Socket? = null
    @Volatile private var serverOut: OutputStream? = null
    /**
     * Assigned when the handshake ACK arrives and cancelled by close().
     */
    private var relayJob: Job? = null

    // TCP seq/ack as Long to avoid Int overflow (IPv4 TCP seq wraps at 2^32)
    @JvmField var seqNumber: Long = 0L
    /**
     * connect() starts seqNumber at a fixed value, and every update masks both numbers to 32 bits,
     * so they stay in 0..2^32-1.
     */
    @JvmField var ackNumber: Long = 0L

    // TCP socket lifetime tracking
    @Volatile var connectTimeMs: Long = 0L
    /**
     * Set only once, by the first forwardToServer call that finds it still 0.
     */
    @Volatile var firstWriteMs: Long = 0L  // time of first write to the server

    // Synchronisation — mutex is primary, lock is backup for non-coroutine paths
    val mutex = Mutex()
    /**
     * Where both are held, mutex is taken first and lock second; close() takes only lock, so it
     * may be called while the mutex is held.
     */
    val lock  = ReentrantLock()

    /**
     * Shown transitions: CLOSED to SYN_RECEIVED in connect, to ESTABLISHED on the handshake ACK,
     * to FIN_WAIT on the app's FIN, and CLOSED_FINAL from close().
     */
    @Volatile var state: TcpState = TcpState.CLOSED

    val srcIpInt = srcIp.ipToInt()
    val dstIpInt = dstIp.ipToInt()

    // ── Stats ─────────────────────────────────────────────────────────────────
    val bytesUp      = AtomicLong()
    /**
     * Incremented in forwardToServer, that is, for payload bytes written to the server socket.
     */
    val bytesDown    = AtomicLong()
    val createdMs    = System.currentTimeMillis()
    /**
     * Refreshed on each successful write to the server.
     */
    @Volatile var lastActivityMs = createdMs

    // ── Per-session receive channel ───────────────────────────────────────────
    val receiveBuffer = Channel<ByteArray>(256)

    /**
     * handleIncoming decrements this but never takes it below zero.
     */
    private val packetCounter = AtomicInteger(0)

    // cancelled by close() — child of passed CoroutineScope
    private val loopJob: Job? = scope.launch { tcpSessionReader() }

    /**
     * Packets too short for the IP header plus a 20-byte TCP header, or with a bad data offset,
     * are dropped without any reply.
     */
    suspend fun handleIncoming(buf: ByteArray) {
        packetCounter.updateAndGet { if (it > 0) it - 1 else 0 }
        // The low nibble counts 32-bit words, e.g. 0x45 gives 5 * 4 = 20 bytes.
        val ihl = (buf[0].toInt() and 0x0F) * 4
        val seg: TcpSegment = run {
            if (buf.size < ihl + 20) return@run null
            val flags   = buf[ihl + 13].toInt() and 0xFF
            val seq     = buf.readUInt32(ihl + 4)
            val ack     = buf.readUInt32(ihl + 8)
            // The data offset is the high nibble in words, e.g. 0x50 gives 20 bytes.
            val tcpHdr  = ((buf[ihl + 12].toInt() and 0xFF) shr 4) * 4
            if (tcpHdr < 20 || ihl + tcpHdr > buf.size) return@run null
            val pOff    = ihl + tcpHdr
            val totLen  = ((buf[2].toInt() and 0xFF) shl 8) or (buf[3].toInt() and 0xFF)
            // Uses the IP total length, capped at the buffer size, so trailing padding is
            // excluded, e.g. totLen 60 with 20+20 header bytes gives 20 payload bytes; a negative
            // result becomes 0.
            val pLen    = maxOf(0, minOf(totLen, buf.size) - ihl - tcpHdr)
            TcpSegment(flags, seq, ack, ihl, tcpHdr, pOff, pLen)
        } ?: return

        // SYN set and ACK clear starts a connection. It is acted on only in CLOSED, so a repeated
        // SYN during connect is ignored, and connect runs outside the mutex because its blocking
        // socket connect can take up to 2.5 s.
        if (seg.flags and 2 != 0 && seg.flags and 16 == 0) {
            val isClosed = mutex.withLock { state == TcpState.CLOSED }
            if (isClosed)  connect(seg)
            return
        }

        // Process state-specific logic, then handle data after releasing the mutex
        var toProcess: Pair<TcpSegment, ByteArray>? = null

        // Data is handled after the mutex is released because onDataReceived takes the same mutex,
        // and kotlinx Mutex is not reentrant.
        mutex.withLock {
            when (state) {
                TcpState.CLOSED -> {
                    replyToSegment(seg)
                }
                TcpState.SYN_RECEIVED -> {
                    when {
                        seg.flags and 4 != 0 -> close()
                        seg.flags and 16 != 0 -> {
                            // Checking closed under lock keeps a concurrent close() from being
                            // overwritten by ESTABLISHED.
                            val established = lock.withLock {
                                if (closed) false
                                else { state = TcpState.ESTABLISHED; true }
                            }
                            if (established) {
                                // The handshake ACK also goes through onDataReceived, so any
                                // payload it carries is forwarded.
                                socket?.let { s ->
                                    relayJob = scope.launch { SocketRelayTask(s, this@TcpSession).run() }
                                }
                                // Return pair to process after releasing mutex
                                toProcess = Pair(seg, buf)
                            }
                        }
                    }
                }
                TcpState.ESTABLISHED -> {
                    // Return pair to process after releasing mutex
                    toProcess = Pair(seg, buf)
                }
                // close() is idempotent and returns at once when closed is already set.
                TcpState.CLOSED_FINAL -> {
                    close()
                }
                else -> {}
            }
        }

        // Now process the data packet (outside mutex)
        toProcess?.let { (s, b) -> onDataReceived(s, b) }
    }

    private suspend fun connect(seg: TcpSegment) {
        // ackNumber is the app's ISN plus one, wrapped, e.g. seq 0xFFFFFFFF gives ack 0.
        seqNumber = 0x10000000L
        ackNumber = (seg.seq + 1) and 0xFFFFFFFFL

        val s = newSocket()
        // If close() already ran, the new socket is never stored and is closed here instead, so
        // close() never misses it.
        lock.withLock { if (!closed) socket = s; closed }
            .let { isClosed ->
                if (isClosed) { try { s.close() } catch (_: Throwable) {}; return }
            }

        val out = try {
            // Binding first creates the underlying socket for protect(), which keeps its traffic
            // out of the VPN tunnel.
            s.bind(InetSocketAddress(0))
            if (!vpnService.protect(s)) {
                Log.w(TAG, "TCP protect() failed for →:$dstPort")
                null
            } else {
                s.tcpNoDelay = true
                val connectStart = System.currentTimeMillis()
                s.connect(InetSocketAddress(dstIp, dstPort), 2500)
                val connectDuration = System.currentTimeMillis() - connectStart
                
                // connectTimeMs ends up as the wall-clock time at which connect returned.
                connectTimeMs = connectStart + connectDuration
                
                VpnGlobalState.tcpConnectsTotal.incrementAndGet()
                VpnGlobalState.tcpConnectMsTotal.addAndGet(connectDuration)
                VpnGlobalState.raiseMax(VpnGlobalState.tcpConnectMsMax, connectDuration)
                
                if (connectDuration > 500) {
                    Log.w(TAG, "TCP slow connect ${connectDuration}ms →:$dstPort")
                    VpnGlobalState.tcpSlowConnects.incrementAndGet()
                }
                s.getOutputStream()
            }
        } catch (e: Exception) {
            Log.w(TAG, "TCP connect failed →:$dstPort: ${e.javaClass.simpleName}")
            VpnGlobalState.tcpConnectsFailed.incrementAndGet()
            null
        }

        // A session closed during the connect attempt returns without sending anything. A failed
        // connect sends RST+ACK and closes after leaving lock, but still inside the mutex.
        var closeAfter = false
        mutex.withLock {
            lock.withLock {
                if (closed) return
                if (out == null) {
                    sendPacket(PacketBuilder.buildReset(dstIp, srcIp, dstPort, srcPort,
                        0L, ackNumber, true))
                    closeAfter = true
                } else {
                    serverOut = out
                    state = TcpState.SYN_RECEIVED
                    val synAckPayload = PacketBuilder.buildTcpSegment(
                        dstIp, srcIp, dstPort, srcPort,
                        seqNumber, ackNumber,
                        0x12 // SYN+ACK
                    )
                    sendPacket(synAckPayload)
                    // The SYN uses one sequence number, so data starts at ISN + 1.
                    seqNumber = (seqNumber + 1) and 0xFFFFFFFFL
                }
            }
            if (closeAfter) close()
        }
    }

    /**
     * The mutex is held only in short sections, so blocking writes in forwardToServer run without
     * it, and state is checked again after each write.
     */
    private suspend fun onDataReceived(seg: TcpSegment, buf: ByteArray) {
        mutex.withLock {
            if (state != TcpState.ESTABLISHED) return
            if (seg.flags and 4 != 0) { close(); return }
        }

        // A FIN counts as one sequence number, so the ACK covers payload plus one, e.g. seq 1000
        // with 10 bytes gives ack 1011.
        if (seg.flags and 0x01 != 0) {
            val payload = buf.extractPayload(seg)
            if (payload.isNotEmpty()) forwardToServer(payload)
            mutex.withLock {
                if (state != TcpState.ESTABLISHED) return
                ackNumber = (seg.seq + payload.size + 1L) and 0xFFFFFFFFL
                sendPacket(PacketBuilder.buildTcpSegment(
                    dstIp, srcIp, dstPort, srcPort,
                    seqNumber, ackNumber,
                    0x10 // ACK; our FIN follows once the server has finished
                ))
                // Only the way to the server closes, so its reply still reaches the app.
                state = TcpState.FIN_WAIT
                // If the half-close throws, the whole session is closed.
                try { socket?.shutdownOutput() } catch (_: Exception) { close() }
            }
            return
        }

        var payload = buf.extractPayload(seg)
        if (payload.isNotEmpty()) {
            // Compared modulo 2^32: when ackNumber minus the segment end is below 2^31, the
            // segment ends at or before ackNumber, e.g. ack 5000 with seq 4900 and 100 bytes gives
            // 0, so it is only re-ACKed.
            val segmentEndSeq = (seg.seq + payload.size) and 0xFFFFFFFFL
            mutex.withLock {
                if (state != TcpState.ESTABLISHED) return
                // Segment does not go beyond what was already acknowledged: re-ACK without forwarding
                if (((ackNumber - segmentEndSeq) and 0xFFFFFFFFL) < 0x80000000L) {
                    sendPacket(PacketBuilder.buildTcpSegment(
                        dstIp, srcIp, dstPort, srcPort,
                        seqNumber, ackNumber, 0x10
                    ))
                    return
                }
                // Bytes before ackNumber were forwarded already; only the new ones go to the server.
                val forwarded = (ackNumber - seg.seq) and 0xFFFFFFFFL
                if (forwarded in 1 until 0x80000000L) {
                    payload = payload.copyOfRange(forwarded.toInt(), payload.size)
                }
            }
            forwardToServer(payload)
            mutex.withLock {
                if (state != TcpState.ESTABLISHED) return
                // ackNumber jumps to the segment end and a pure ACK follows, unless the session
                // left ESTABLISHED during the write.
                ackNumber = segmentEndSeq
                sendPacket(PacketBuilder.buildTcpSegment(
                    dstIp, srcIp, dstPort, srcPort,
                    seqNumber, ackNumber, 0x10
                ))
            }
        } else {
            // pure ACK from app — nothing to acknowledge
            mutex.withLock {
                if (state != TcpState.ESTABLISHED) return
            }
        }
    }

    /**
     * Performs a blocking write and flush without the mutex. A null stream logs and drops the
     * bytes, and any write exception closes the session.
     */
    private fun forwardToServer(payload: ByteArray) {
        try {
            this.serverOut?.apply {
                if (firstWriteMs == 0L) firstWriteMs = System.currentTimeMillis()
                write(payload); flush()
                bytesDown.addAndGet(payload.size.toLong())
                lastActivityMs = System.currentTimeMillis()
                VpnGlobalState.tcpClientPackets.incrementAndGet()
                VpnGlobalState.tcpClientBytes.addAndGet(payload.size.toLong())
            } ?: Log.e(TAG, "[5] forwardToServer: serverOut null — dropping ${payload.size}B :$srcPort→:$dstPort")
        } catch (e: Exception) {
            Log.w(TAG, "[5] forwardToServer: write failed ${payload.size}B →:$dstPort: ${e.javaClass.simpleName}")
            close()
        }
    }

    // ── Packet builders ───────────────────────────────────────────────────────

    private fun sendPacket(buf: ByteArray) {
        // Taking lock keeps any packet from being queued once close() has set closed.
        lock.withLock {
            if (!closed) {
                writeToTun(buf)
            }
        }
    }

    /** Replies with RST to a segment that arrives while the session is closed. */
    private fun replyToSegment(seg: TcpSegment) {
        val f = seg.flags
        val hasAck = (f and 0x10) != 0
        // An incoming RST gets no reply; a segment with ACK gets a RST whose seq is the peer's
        // ack; any other segment gets RST+ACK acknowledging seq + 1. The session closes in every
        // case.
        when {
            (f and 0x04) != 0 -> {
                close()
            }
            hasAck -> {
                sendPacket(PacketBuilder.buildReset(dstIp, srcIp, dstPort, srcPort,
                    seg.ack, 0L, false))
                close()
            }
            else -> {
                val ack = (seg.seq + 1) and 0xFFFFFFFFL
                sendPacket(PacketBuilder.buildReset(dstIp, srcIp, dstPort, srcPort,
                    0L, ack, true))
                close()
            }
        }
    }

    /**
     * Never blocks. A result identical to Unit counts as queued and raises the depth counters; any
     * other result counts as a drop, and the packet is not retried. accumulateAndGet with max
     * cannot lower the recorded maximum under races.
     */
    fun writeToTun(buf: ByteArray) {
        // CONTROL channel
        val r = tunWriteControlQueue.trySend(PacketWrite(buf, buf.size, false, ChannelType.CONTROL, null))
        if (r === Unit) {
            val total = VpnGlobalState.tunControlDepth.incrementAndGet()
            val maxSeen = VpnGlobalState.tunControlMaxDepth
            if (total > maxSeen.get()) maxSeen.accumulateAndGet(total, Math::max)
        } else {
            VpnGlobalState.tunControlDrops.incrementAndGet()
        }
    }

    /**
     * An unrecognised reason skips the counters but still sends RST+ACK with the current seq/ack
     * and closes.
     */
    fun expire(reason: String) {
        when (reason) {
            "lifetime" -> {
                VpnGlobalState.tcpExpiredTotal.incrementAndGet()
                VpnGlobalState.tcpExpiredLifetime.incrementAndGet()
            }
            "no_first_byte" -> {
                VpnGlobalState.tcpExpiredTotal.incrementAndGet()
                VpnGlobalState.tcpExpiredNoFirstByte.incrementAndGet()
            }
            "idle" -> {
                VpnGlobalState.tcpExpiredTotal.incrementAndGet()
                VpnGlobalState.tcpExpiredIdle.incrementAndGet()
            }
        }
        sendPacket(PacketBuilder.buildReset(dstIp, srcIp, dstPort, srcPort,
            seqNumber, ackNumber, true))
        close()
    }

    /**
     * The closed flag, checked and set under lock, lets only the first call proceed, so onClose
     * runs at most once. The socket is detached under lock and closed outside it.
     */
    fun close() {
        val s = lock.withLock {
            if (closed) return
            closed = true
            state = TcpState.CLOSED_FINAL
            serverOut = null
            val old = socket
            socket = null
            old
        }
        receiveBuffer.cancel()
        loopJob?.cancel(); relayJob?.cancel()
        s?.let { try { it.close() } catch (_: Throwable) {} }
        onClose(this)
    }

    /**
     * Polls every 2 ms while the global TUN data depth is above 384, giving up after 200 ms (100
     * polls); stats are recorded only if it actually waited.
     */
    suspend fun awaitBackpressure() {
        var waited = 0L
        while (VpnGlobalState.tunDataDepth.get() > 384 && waited < 200L) {
            waited += 2
            delay(2)
        }
        if (waited > 0) {
            VpnGlobalState.tunWriteBackpressure.incrementAndGet()
            VpnGlobalState.tunWriteBackpressureMs.addAndGet(waited)
        }
    }

    /**
     * Copies at most payloadLen bytes, clamped to the buffer end. A range that is empty after
     * clamping is logged and returned empty.
     */
    private fun ByteArray.extractPayload(seg: TcpSegment): ByteArray {
        val len = seg.payloadLen
        if (len == 0) return ByteArray(0)
        val start = seg.payloadOffset
        val end   = minOf(start + len, size)
        if (end <= start) {
            Log.w(TAG, "[4] EXTRACT EMPTY payloadLen=$len payloadOffset=$start " +
                "bufSize=$size end=$end ipHdrLen=${seg.ipHdrLen} " +
                "tcpHdrLen=${seg.tcpHdrLen} :$srcPort→:$dstPort")
            return ByteArray(0)
        }
        return this.copyOfRange(start, end)
    }

    /**
     * Expects exactly four numeric parts and throws on others; a first octet of 128 or more yields
     * a negative Int, e.g. 192.168.1.1.
     */
    private fun String.ipToInt(): Int {
        val p = split(".")
        return (p[0].toInt() shl 24) or (p[1].toInt() shl 16) or
               (p[2].toInt() shl 8)  or  p[3].toInt()
    }

    /**
     * Reads big-endian into a Long, masking each byte, so 0xFFFFFFFF stays 4294967295 instead of
     * -1.
     */
    private fun ByteArray.readUInt32(off: Int): Long =
        ((get(off).toLong() and 0xFF) shl 24) or
        ((get(off + 1).toLong() and 0xFF) shl 16) or
        ((get(off + 2).toLong() and 0xFF) shl 8) or
        (get(off + 3).toLong() and 0xFF)

    private val TAG = "TcpSession"
}
