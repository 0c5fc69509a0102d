package app.vpn.tunnel

internal suspend fun WakeJobPair.SessionCloser() {
    // Suspends until job completes; returns at once if it already has.
    job.join()
}
