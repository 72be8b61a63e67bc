package net.dorvavan.ffbox.common.nemesis;

/**
 * Phases of a planetary annihilation event, in lifecycle order. The ordinal is saved and sent on
 * the wire, so the declaration order is part of both formats.
 */
public enum NemesisPlanetaryPhase {
    INACTIVE,
    CHARGE,
    PURGE,
    VENTING,
    RETURNING;

    /**
     * Looks up by ordinal. Out-of-range ids give INACTIVE.
     */
    public static NemesisPlanetaryPhase byId(int id) {
        NemesisPlanetaryPhase[] values = values();
        return id >= 0 && id < values.length ? values[id] : INACTIVE;
    }

    /**
     * Every phase but INACTIVE belongs to a running event.
     */
    public boolean lifecycleActive() {
        return this != INACTIVE;
    }

    /**
     * Sensors go offline when the purge completes (VENTING) and stay down while the station flies
     * home (RETURNING); they are back once the event is over.
     */
    public boolean sensorsOffline() {
        return this == VENTING || this == RETURNING;
    }
}
