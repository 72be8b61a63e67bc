/*
 * Lists the Nemesis sequence kinds and maps ids, text and priorities onto them.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.Locale;

public enum NemesisSequenceKind {
    NONE,
    AWAKENING,
    PING_PASS,
    GLOBAL_SWEEP,
    INTERDICTION,
    MANUAL;

    /**
     * Ids index the declaration order; any id out of range gives NONE instead of throwing.
     */
    public static NemesisSequenceKind byId(int id) {
        NemesisSequenceKind[] values = values();
        return id >= 0 && id < values.length ? values[id] : NONE;
    }

    /**
     * Trims and upper-cases in the root locale, so " raid " parses as INTERDICTION; null, blank or
     * unknown text gives GLOBAL_SWEEP, not NONE.
     */
    public static NemesisSequenceKind parse(String raw) {
        if (raw == null || raw.isBlank()) return GLOBAL_SWEEP;
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
            case "AWAKEN", "AWAKENING", "INTRO" -> AWAKENING;
            case "PING", "PING_PASS" -> PING_PASS;
            case "SWEEP", "GLOBAL_SWEEP", "GLOBAL" -> GLOBAL_SWEEP;
            case "INTERDICTION", "RAID", "ATTACK" -> INTERDICTION;
            case "MANUAL", "DEBUG" -> MANUAL;
            default -> GLOBAL_SWEEP;
        };
    }

    /**
     * Ranks follow declaration order, from NONE at 0 to MANUAL at 5.
     */
    public int priority() {
        return switch (this) {
            case NONE -> 0;
            case AWAKENING -> 1;
            case PING_PASS -> 2;
            case GLOBAL_SWEEP -> 3;
            case INTERDICTION -> 4;
            case MANUAL -> 5;
        };
    }
}
