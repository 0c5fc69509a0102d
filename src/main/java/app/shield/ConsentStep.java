/*
 * Names four setup steps: VPN consent, notifications, always-on and battery.
 */
package app.shield;

public enum ConsentStep {
    VPN_CONSENT,
    NOTIFICATIONS,
    ALWAYS_ON,
    BATTERY;

    private ConsentStep() {
    }
}
