/*
 * Lists the orbital phases in order, each tagged with three flags: scanning, locking and moving.
 * Predicates group the phases for callers, and two lookups turn outside input into a phase: byId
 * by position in the declaration and parse by name or alias.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.Locale;

public enum NemesisOrbitPhase {
    DORMANT(false, false, false),
    HOME(false, false, false),
    AWAKENING(false, false, false),
    DEORBIT(false, false, true),
    APPROACH(false, false, true),
    SECTOR_TRANSFER(false, false, true),
    /**
     * Every constant from SECTOR_SEARCH through INTERDICTION scans, as does RETRACT; only the five
     * from DECOY_LOCK through INTERDICTION also lock.
     */
    SECTOR_SEARCH(true, false, false),
    PING(true, false, false),
    SWEEP(true, false, false),
    TRACE(true, false, false),
    REACQUIRE(true, false, false),
    JAMMED(true, false, false),
    DECOY_LOCK(true, true, false),
    ACQUIRED(true, true, false),
    LOCK(true, true, false),
    AUTHORIZATION(true, true, false),
    INTERDICTION(true, true, false),
    RETRACT(true, false, false),
    EGRESS(false, false, true),
    RETURN(false, false, true);

    private final boolean scanning;
    private final boolean locking;
    private final boolean moving;

    NemesisOrbitPhase(boolean scanning, boolean locking, boolean moving) {
        this.scanning = scanning;
        this.locking = locking;
        this.moving = moving;
    }

    public boolean scanning() {
        return scanning;
    }

    public boolean locking() {
        return locking;
    }

    public boolean moving() {
        return moving;
    }

    public boolean isHomeLike() {
        return this == DORMANT || this == HOME;
    }

    /**
     * Narrower than scanning: lock phases, DECOY_LOCK and RETRACT scan but are not search phases.
     */
    public boolean isSearchPhase() {
        return this == SECTOR_SEARCH || this == PING || this == SWEEP || this == TRACE || this == REACQUIRE || this == JAMMED;
    }

    /**
     * Unlike the locking flag, this excludes DECOY_LOCK.
     */
    public boolean isLockPhase() {
        return this == ACQUIRED || this == LOCK || this == AUTHORIZATION || this == INTERDICTION;
    }

    public boolean rendersScanner() {
        return scanning;
    }

    /**
     * Indexes declaration order, so reordering or inserting constants changes which phase an id
     * maps to; ids out of range give DORMANT.
     */
    public static NemesisOrbitPhase byId(int id) {
        NemesisOrbitPhase[] values = values();
        return id >= 0 && id < values.length ? values[id] : DORMANT;
    }

        /**
         * Trims and uppercases the input, then matches phase names and aliases. Null, blank or
         * unrecognised text yields PING rather than an error.
         */
        public static NemesisOrbitPhase parse(String value) {
        if (value == null || value.isBlank()) return PING;
        return switch (value.trim().toUpperCase(java.util.Locale.ROOT)) {
            case "DORMANT", "OFF", "DISABLED" -> DORMANT;
            case "HOME", "AMBIENT", "AMBIENT_WATCH" -> HOME;
            case "AWAKEN", "AWAKENING", "INTRO" -> AWAKENING;
            case "DEORBIT", "DEORBIT_BURN" -> DEORBIT;
            case "APPROACH", "TRANSFER" -> APPROACH;
            case "SECTOR_TRANSFER" -> SECTOR_TRANSFER;
            case "SECTOR", "SECTOR_SEARCH", "SECTOR_SCAN", "DISTANT_SWEEP" -> SECTOR_SEARCH;
            case "PING" -> PING;
            case "SWEEP", "SEARCH", "FIRST_SCAN" -> SWEEP;
            case "TRACE", "TRACE_FOUND" -> TRACE;
            case "REACQUIRE", "SEARCH_AGAIN", "LOST_SEARCH" -> REACQUIRE;
            case "JAMMED", "DISRUPTED" -> JAMMED;
            case "DECOY", "DECOY_LOCK", "FALSE_LOCK" -> DECOY_LOCK;
            case "ACQUIRED", "SPOTTED" -> ACQUIRED;
            case "LOCK", "LOCK_BRAKE", "LOCK_HOLD" -> LOCK;
            case "AUTHORIZATION", "AUTHORIZE", "PAYLOAD_AUTHORIZATION" -> AUTHORIZATION;
            case "INTERDICTION", "RAID" -> INTERDICTION;
            case "RETRACT", "BEAM_RETRACT" -> RETRACT;
            case "EGRESS" -> EGRESS;
            case "RETURN", "CLEAR" -> RETURN;
            default -> PING;
        };
    }

}
