package app.vpn.tunnel

import kotlinx.coroutines.withTimeout

private suspend fun DrainableSession.TimedSessionTask(timeoutMs: Long) =
    withTimeout(timeoutMs) {
        SessionCloser()
    }
