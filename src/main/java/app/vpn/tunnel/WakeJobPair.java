package app.vpn.tunnel;

/**
 * Roura pro probuzení a job, který k ní patří.
 */
public final class WakeJobPair {

    /** roura pro probuzení */
    public final TunHandle wakePipe;

    /** job svázaný s rourou */
    public final kotlinx.coroutines.Job job;

    /**
     * Both references are stored as given, with no null check.
     */
    public WakeJobPair(TunHandle wake, kotlinx.coroutines.Job job) {
        this.wakePipe = wake;
        this.job = job;
    }
}
