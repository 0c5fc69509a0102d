/*
 * Value object pairing a VPN state with a text and a list of actions. Equality and hashing use all
 * three fields. toString prints them under a "View(" prefix.
 */
package app.shield;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ShieldView {
    public final VpnState state;

    public final String text;

    public final List actions;

    public ShieldView(VpnState state, String text, List actions) {
        // Only text is checked; a null state or actions list is accepted but makes hashCode throw
        // NullPointerException.
        Intrinsics.checkNotNullParameter(text, "text");
        this.state = state;
        this.text = text;
        this.actions = actions;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShieldView)) return false;
        ShieldView that = (ShieldView) other;
        if (this.state != that.state) return false;
        if (!Intrinsics.areEqual(this.text, that.text)) return false;
        // List equality is element by element in order.
        if (!Intrinsics.areEqual(this.actions, that.actions)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the three hashes with the multiplier 31, in the same order as equals.
        int result = this.state.hashCode();
        result = result * 31 + this.text.hashCode();
        result = result * 31 + this.actions.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "View(state=" + this.state + ", text=" + this.text + ", actions=" + this.actions + ")";
    }
}
