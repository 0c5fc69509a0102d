package app.vpn.tunnel;

/**
 * Naplánovaný krok restartu — provede se jen tehdy, když se od naplánování nezměnila
 * generace a restarter mezitím nebyl uzavřen.
 */
public final class StaleRetryTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    /** varianta kroku */
    public final int mode;

    /** restarter, který krok naplánoval */
    public final TunnelRestarter restarter;

    /** generace v okamžiku plánování */
    public final int generation;

    /** plánované tělo */
    public final kotlin.jvm.functions.Function0 action;

    /**
     * generation must be the value read from restarter when the step was planned; any later
     * bumpGeneration() then turns this step into a no-op.
     */
    public StaleRetryTask(TunnelRestarter restarter, int generation, kotlin.jvm.functions.Function0 action, int mode) {
        super(0);
        this.mode = mode;
        this.restarter = restarter;
        this.generation = generation;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (mode) {
            case 0:
                // Both conditions are read when the step runs, not when it was built, so a close
                // or a bump in between skips action.
                if (!restarter.closed && generation == restarter.generation) {
                    action.invoke();
                }
                break;
            default:
                if (!restarter.closed && generation == restarter.generation) {
                    action.invoke();
                }
                break;
        }
        // Unit is returned whether or not action ran.
        return unit;
    }
}
