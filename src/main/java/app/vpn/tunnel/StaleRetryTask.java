package app.vpn.tunnel;

/**
 * Naplánovaný krok restartu — provede se jen tehdy, když se od naplánování nezměnila
 * generace a restarter mezitím nebyl uzavřen.
 */
public final class StaleRetryTask extends z.i_2 implements y.a_2 {

    /** varianta kroku */
    public final int mode;

    /** restarter, který krok naplánoval */
    public final TunnelRestarter connection;

    /** generace v okamžiku plánování */
    public final int generation;

    /** plánované tělo */
    public final y.a_2 action;

    /**
     * generation must be the value read from connection when the step was planned; any later
     * bumpGeneration() then turns this step into a no-op.
     */
    public StaleRetryTask(TunnelRestarter connection, int generation, y.a_2 action, int mode) {
        super(0);
        this.mode = mode;
        this.connection = connection;
        this.generation = generation;
        this.action = action;
    }

    @Override
    public final Object e() {
        n.i_2 unit = n.i_2.a;
        switch (mode) {
            case 0:
                // Both conditions are read when the step runs, not when it was built, so a close
                // or a bump in between skips action.
                if (!connection.closed && generation == connection.generation) {
                    action.e();
                }
                break;
            default:
                if (!connection.closed && generation == connection.generation) {
                    action.e();
                }
                break;
        }
        // Unit is returned whether or not action ran.
        return unit;
    }
}
