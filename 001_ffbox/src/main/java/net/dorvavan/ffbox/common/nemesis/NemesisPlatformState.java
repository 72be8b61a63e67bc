/*
 * Turns power, control code and the destroyed flag into a state: destroyed wins, unpowered or code
 * below 1 is OFFLINE, 1 is WARIUM_CONTROLLED, 2 or more SEIZED.
 */
package net.dorvavan.ffbox.common.nemesis;

/** Derived structural platform state. */
public enum NemesisPlatformState {
    OFFLINE,
    WARIUM_CONTROLLED,
    SEIZED,
    DESTROYED;

    public static NemesisPlatformState from(boolean powered, int controlCode, boolean destroyed) {
        if (destroyed) return DESTROYED;
        if (!powered || controlCode <= 0) return OFFLINE;
        return controlCode >= 2 ? SEIZED : WARIUM_CONTROLLED;
    }
}
