package app.timer;

/** One row of the mode choice: the mode, whether it can be chosen now, and the reason if not. */
public final class ModeChoice {
    public final ExitMode mode;
    public final boolean available;
    public final String reason;

    public ModeChoice(ExitMode mode, boolean available, String reason) {
        this.mode = mode;
        this.available = available;
        this.reason = reason;
    }
}
