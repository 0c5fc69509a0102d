/*
 * Sweeps the router's sessions every 5 seconds, starting 5 seconds after launch, until the scope
 * stops being active. Closed, silent and idle sessions are removed and expired under the
 * connections lock, so each pass sees a stable map.
 */
package app.vpn.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun PacketRouter.idleSessionSweeper(scope: CoroutineScope) {
    delay(5000L)
    while (scope.isActive) {
        synchronized(connections) {
            val now = System.currentTimeMillis()
            // Candidates are collected before anything is removed, so the map is not changed while
            // its entries are iterated. The first matching branch sets the reason: a session
            // created 20 s ago with no first byte gets "no_first_byte", even if it is also idle.
            val doomed = connections.sessions.entries.mapNotNull { (key, session) ->
                when {
                    session.state == TcpState.CLOSED_FINAL ->
                        Triple(key, session, "closed")
                    // Sessions that got a first byte skip the 15 s limit but still expire after 120 s
                    // without activity.
                    !session.firstByteReceived && now - session.createdMs >= 15000L ->
                        Triple(key, session, "no_first_byte")
                    now - session.lastActivityMs >= 120000L ->
                        Triple(key, session, "idle")
                    else -> null
                }
            }
            for ((key, session, reason) in doomed) {
                connections.sessions.remove(key)
                session.expire(reason)
            }
        }
        delay(5000L)
    }
}
