/*
 * Suspends for the given milliseconds, then runs the callback once.
 */
package app.timer

import kotlinx.coroutines.delay

private suspend fun delayedInvoke(delayMs: Long, invoke: () -> Unit) {
    delay(delayMs)
    invoke()
}
