package app.vpn.tunnel;

public enum KillSwitchMode {

    UNKNOWN,

    OFF,

    ALWAYS_ON,

    LOCKDOWN,

    ;

    /**
     * UNKNOWN → null, OFF a ALWAYS_ON → false, LOCKDOWN → true.
     */
    public final Boolean toBooleanOrNull() {

        // The switch has no default, so adding a constant without a case here stops the code
        // compiling.
        return switch (this) {
            case UNKNOWN -> null;
            case OFF, ALWAYS_ON -> false;
            case LOCKDOWN -> true;
        };
    }
}
