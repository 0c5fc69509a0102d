package app.vpn.tunnel;

import coroutines.core.Quantity;
import coroutines.core.QuantityKind;
import quantities.QuantityFactory;

/**
 * Holds one shared default Quantity, created once when the class loads.
 */
public abstract class Constants {
    public static final Quantity defaultValue;

    static {
        QuantityKind.Companion.getClass();
        defaultValue = QuantityFactory.instance.create(544);
    }
}
