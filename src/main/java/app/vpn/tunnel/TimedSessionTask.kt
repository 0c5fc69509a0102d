package app.vpn.tunnel

import kotlinx.coroutines.withTimeout

internal suspend fun WakeJobPair.TimedSessionTask(timeoutMs: Long) =
    withTimeout(timeoutMs) {
        SessionCloser()
    }
