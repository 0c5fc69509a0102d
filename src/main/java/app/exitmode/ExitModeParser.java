package app.exitmode;

import app.timer.ExitMode;

/** Reads a stored exit mode name back into its ExitMode. */
public final class ExitModeParser {
    /** Null for a null or unknown name, so callers choose their own default. */
    public static ExitMode parse(String name) {
        for (ExitMode mode : ExitMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return null;
    }
}
