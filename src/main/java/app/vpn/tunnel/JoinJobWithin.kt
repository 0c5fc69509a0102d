/*
 * Waits up to timeoutMs for the pair's job, else throws TimeoutCancellationException.
 */
package app.vpn.tunnel

import kotlinx.coroutines.withTimeout

internal suspend fun WakeJobPair.joinJobWithin(timeoutMs: Long) =
    withTimeout(timeoutMs) {
        joinJob()
    }
