package app.vpn.tunnel

import android.net.VpnService
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Routes the packets read from the TUN of the local protection: a TCP flow goes to its
 * [TcpSession] (a SYN opens one, any other packet of an unknown flow gets a reset), a UDP datagram
 * goes out through a protected socket. Replies queue on [controlQueue] (control packets) and
 * [dataQueue] (data), which [tunWriterLoop] writes to the TUN.
 */
class PacketRouter(
    @JvmField val vpnService: VpnService,
    @JvmField val scope: CoroutineScope,
    private val output: FileOutputStream,
) {
    @JvmField val connections = ConnectionState()
    @JvmField val semaphore = Semaphore(64)
    @JvmField val controlQueue = TunControlQueue()
    @JvmField val dataQueue = Channel<PacketWrite>(512)
    private val udpSockets = SocketTracker()

    /** Starts the TUN writer and the idle-session sweeper in [scope]. */
    fun start() {
        scope.launch { tunWriterLoop(this) }
        scope.launch { idleSessionSweeper(this) }
    }

    /** Takes one packet read from the TUN; [buf] is reused by the reader, so it is copied. */
    fun forward(buf: ByteArray, len: Int, pkt: ParsedPacket) {
        if (pkt.isIpv6) return
        val data = buf.copyOf(len)
        when (pkt.protocol) {
            6 -> forwardTcp(data, pkt)
            17 -> scope.launch { SemaphoreWork.run(this@PacketRouter, data, len, pkt) }
        }
    }

    private fun forwardTcp(data: ByteArray, pkt: ParsedPacket) {
        val key = "${pkt.srcIp}:${pkt.srcPort}>${pkt.dstIp}:${pkt.dstPort}"
        val session = synchronized(connections) {
            connections.sessions[key] ?: if (pkt.tcpFlags and 0x12 == 0x02) {
                (TunnelJob(pkt, this, key).invoke() as TcpSession).also { connections.sessions[key] = it }
            } else null
        }
        when {
            session != null -> session.receiveBuffer.trySend(data)
            // A reset is never answered with another reset.
            pkt.tcpFlags and 0x04 == 0 -> TunnelJob(this, data, pkt, 0).invoke()
        }
    }

    /** Queues a ready packet of the given control type for the TUN. */
    fun send(packet: ByteArray, type: ControlPacketType) {
        val write = PacketWrite(packet, packet.size, false, ChannelType.CONTROL, type)
        if (controlQueue.offer(write, type) == EnqueueResult.QUEUED) {
            VpnGlobalState.tunControlDepth.incrementAndGet()
        }
    }

    /** While the TUN is closed nothing can be written: waits a little and skips this turn. */
    suspend fun shouldSkipWrite(): Boolean {
        if (output.fd.valid()) return false
        delay(100L)
        return true
    }

    fun writePacket(packet: PacketWrite) {
        try {
            output.write(packet.buffer, 0, packet.length)
        } catch (e: IOException) {
            VpnGlobalState.tunWriteErrors.incrementAndGet()
        } finally {
            if (packet.channel == ChannelType.CONTROL) {
                controlQueue.release(packet)
                VpnGlobalState.tunControlDepth.decrementAndGet()
            } else {
                VpnGlobalState.tunDataDepth.decrementAndGet()
            }
            if (packet.fromPool) BufferPool.release(packet.buffer)
        }
    }

    /** Sends one datagram through a protected socket and queues every reply until it goes idle. */
    private fun relayUdp(data: ByteArray, len: Int, pkt: ParsedPacket) {
        val ihl = (data[0].toInt() and 0x0F) * 4
        val end = minOf(pkt.totalLength, len)
        if (end < ihl + 8) return
        val socket = ResourceFactory.udpSocketFactory.invoke() as DatagramSocket
        synchronized(udpSockets.lock) {
            if (udpSockets.closed) {
                socket.close()
                return
            }
            udpSockets.sockets.add(socket)
        }
        try {
            if (!vpnService.protect(socket)) {
                VpnGlobalState.udpErrors.incrementAndGet()
                return
            }
            socket.soTimeout = UDP_IDLE_MS
            val payload = data.copyOfRange(ihl + 8, end)
            BackgroundJob(1, socket, DatagramPacket(payload, payload.size, InetAddress.getByName(pkt.dstIp), pkt.dstPort)).invoke()
            VpnGlobalState.udpSent.incrementAndGet()
            val buf = ByteArray(65507)
            while (true) {
                val reply = DatagramPacket(buf, buf.size)
                socket.receive(reply)
                VpnGlobalState.udpReceived.incrementAndGet()
                send(udpReply(pkt, reply.data, reply.length), ControlPacketType.UDP_REPLY)
            }
        } catch (e: SocketTimeoutException) {
            // No more replies.
        } catch (e: IOException) {
            (if (udpSockets.closed) VpnGlobalState.udpShutdown else VpnGlobalState.udpErrors).incrementAndGet()
        } finally {
            udpSockets.unregister(socket)
            socket.close()
        }
    }

    /** An IPv4 UDP packet from the datagram's destination back to its sender, UDP checksum 0. */
    private fun udpReply(pkt: ParsedPacket, payload: ByteArray, n: Int): ByteArray {
        val b = ByteArray(28 + n)
        b[0] = 0x45
        b[2] = ((28 + n) shr 8).toByte()
        b[3] = (28 + n).toByte()
        b[6] = 0x40
        b[8] = 64
        b[9] = 17
        PacketBuilder.writeAddress(12, pkt.dstIp, b)
        PacketBuilder.writeAddress(16, pkt.srcIp, b)
        val sum = PacketBuilder.checksum(b)
        b[10] = (sum shr 8).toByte()
        b[11] = sum.toByte()
        b[20] = (pkt.dstPort shr 8).toByte()
        b[21] = pkt.dstPort.toByte()
        b[22] = (pkt.srcPort shr 8).toByte()
        b[23] = pkt.srcPort.toByte()
        b[24] = ((8 + n) shr 8).toByte()
        b[25] = (8 + n).toByte()
        System.arraycopy(payload, 0, b, 28, n)
        return b
    }

    /** Resets every TCP session, closes the UDP sockets and both queues. */
    fun stop() {
        synchronized(connections) { connections.sessions.values.toList() }.forEach { it.close() }
        synchronized(udpSockets.lock) {
            udpSockets.closed = true
            udpSockets.sockets.toList()
        }.forEach { it.close() }
        controlQueue.closeWithError(null)
        dataQueue.close()
    }

    companion object {
        private const val UDP_IDLE_MS = 5000

        fun dispatch(owner: PacketRouter, data: ByteArray, len: Int, pkt: ParsedPacket) = owner.relayUdp(data, len, pkt)
    }
}
