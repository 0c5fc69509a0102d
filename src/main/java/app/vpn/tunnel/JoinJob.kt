package app.vpn.tunnel

internal suspend fun WakeJobPair.joinJob() {
    // Suspends until job completes; returns at once if it already has.
    job.join()
}
