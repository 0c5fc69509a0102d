package app.shield;

import java.util.List;

/**
 * The settings status list's check rows, whether all passed, and its summary. None is null-checked.
 */
public final class ShieldContent {
    public final List checks;

    public final boolean allPassed;

    public final String summary;

    public ShieldContent(List checks, boolean allPassed, String summary) {
        this.checks = checks;
        this.allPassed = allPassed;
        this.summary = summary;
    }
}
