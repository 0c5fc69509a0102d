package app.vpn.tunnel

internal suspend fun DrainableSession.SessionCloser() {
    // Suspends until drainJob completes; returns at once if it already has.
    drainJob.join()
}
