/*
 * Value object describing one visual state of the shield: the VPN state, tone, symbol, title,
 * text, actions, an address-hidden flag and a description string. equals and hashCode cover all
 * eight fields, so two looks with the same field values compare equal and hash alike. toString
 * lists every field under a "Look(" prefix.
 */
package app.shield;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ShieldLook {
    public final VpnState state;

    public final ShieldTone tone;

    public final ShieldSymbol symbol;

    public final String title;

    public final String text;

    public final List actions;

    public final boolean showsAddressHidden;

    public final String shieldDescription;

    public ShieldLook(VpnState state, ShieldTone tone, ShieldSymbol symbol, String title, String text, List actions, boolean showsAddressHidden, String shieldDescription) {
        // Only text and actions are null-checked here, but hashCode dereferences all non-boolean
        // fields, so a null state, tone, symbol, title or shieldDescription makes hashCode throw
        // NullPointerException.
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(actions, "actions");
        this.state = state;
        this.tone = tone;
        this.symbol = symbol;
        this.title = title;
        this.text = text;
        this.actions = actions;
        this.showsAddressHidden = showsAddressHidden;
        this.shieldDescription = shieldDescription;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShieldLook)) return false;
        ShieldLook that = (ShieldLook) other;
        // Enum fields are compared by identity, which is exact for enum constants.
        if (this.state != that.state) return false;
        if (this.tone != that.tone) return false;
        if (this.symbol != that.symbol) return false;
        if (!Intrinsics.areEqual(this.title, that.title)) return false;
        if (!Intrinsics.areEqual(this.text, that.text)) return false;
        // List equality compares the elements in order, so the same actions in a different order
        // make the looks unequal.
        if (!Intrinsics.areEqual(this.actions, that.actions)) return false;
        if (this.showsAddressHidden != that.showsAddressHidden) return false;
        if (!Intrinsics.areEqual(this.shieldDescription, that.shieldDescription)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, in the same field order that
        // equals uses.
        int result = this.state.hashCode();
        result = result * 31 + this.tone.hashCode();
        result = result * 31 + this.symbol.hashCode();
        result = result * 31 + this.title.hashCode();
        result = result * 31 + this.text.hashCode();
        result = result * 31 + this.actions.hashCode();
        // Boolean.hashCode yields 1231 for true and 1237 for false.
        result = result * 31 + java.lang.Boolean.hashCode(this.showsAddressHidden);
        result = result * 31 + this.shieldDescription.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Look(state=" + this.state + ", tone=" + this.tone + ", symbol=" + this.symbol + ", title=" + this.title + ", text=" + this.text + ", actions=" + this.actions + ", showsAddressHidden=" + this.showsAddressHidden + ", shieldDescription=" + this.shieldDescription + ")";
    }
}
