package app.vpn.tunnel

/**
 * Hands a packet to [PacketRouter] when a semaphore permit is free;
 * otherwise only increments [VpnGlobalState.udpDropped].
 */
object SemaphoreWork {
    suspend fun run(
        owner: PacketRouter,
        data: ByteArray,
        len: Int,
        pkt: ParsedPacket,
    ) {
        val sem: kotlinx.coroutines.sync.Semaphore = owner.semaphore
        // tryAcquire never suspends. With no free permit the packet is dropped and only counted.
        if (!sem.tryAcquire()) {
            VpnGlobalState.udpDropped.incrementAndGet()
            return
        }
        try {
            PacketRouter.dispatch(owner, data, len, pkt)
        } finally {
            // Released in finally so a failing dispatch never leaks a permit.
            sem.release()
        }
    }
}
