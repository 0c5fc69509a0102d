package app.vpn.tunnel

/**
 * Runs [TcpSession.close] while holding the session's mutex.
 */
object LockedRelease {
    suspend fun run(
        owner: TcpSession,
    ) {
        val mu: kotlinx.coroutines.sync.Mutex = owner.mutex
        // Unlocking in finally keeps a throwing close from leaving the mutex held.
        mu.lock()
        try {
            owner.close()
        } finally {
            mu.unlock()
        }
    }
}
