package net.dorvavan.ffbox.common.nemesis;

import java.util.Locale;

/**
 * Visual cues the server pushes to clients. They travel as ordinals, so server and client must
 * share this declaration order; THRUSTER comes first, so it is also id 0, the client's fallback.
 */
public enum NemesisVisualEventType {
    THRUSTER,
    SCAN_PULSE,
    SECTOR_PING,
    TRACE_FOUND,
    JAMMER_HIT,
    DECOY_LOCK,
    LOCK_ACQUIRED,
    LOCK_CONVERGE,
    AUTHORIZATION,
    MUZZLE_FLASH,
    TARGET_LOST,
    DOCTRINE_SHIFT,
    PAYLOAD_LIGHT,
    PAYLOAD_HEAVY,
    POD_LAUNCH,
    KINETIC_LAUNCH,
    ROD_LAUNCH,
    HARDPOINT_CHARGE,
    PLANETARY_SALVO,
    PLANETARY_CORE_CHARGE,
    PLANETARY_BEAM;

    /**
     * Out-of-range ids give THRUSTER, so a decoded event is never null.
     */
    public static NemesisVisualEventType byId(int id) {
        NemesisVisualEventType[] values = values();
        return id >= 0 && id < values.length ? values[id] : THRUSTER;
    }

    /**
     * Matches the constant name, ignoring case and surrounding spaces, as the commands suggest
     * the names. Blank or unknown text gives THRUSTER, like the other phase and kind parsers give
     * a default instead of null.
     */
    public static NemesisVisualEventType parse(String raw) {
        if (raw == null || raw.isBlank()) return THRUSTER;
        String name = raw.trim().toUpperCase(Locale.ROOT);
        for (NemesisVisualEventType type : values()) {
            if (type.name().equals(name)) return type;
        }
        return THRUSTER;
    }
}
