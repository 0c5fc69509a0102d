package app.shield;

import java.util.List;

/**
 * Actions, visibility flag and text for one shield panel. No field is null-checked.
 */
public final class ShieldContent {
    public final List actions;

    public final boolean visible;

    public final String text;

    public ShieldContent(List actions, boolean visible, String text) {
        this.actions = actions;
        this.visible = visible;
        this.text = text;
    }
}
