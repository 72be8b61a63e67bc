/*
 * Holds a read-only copy of Nemesis state that NemesisStateAuthority.snapshot builds from orbit
 * saved data, the orbit manager and planetary saved data.
 */
package net.dorvavan.ffbox.common.nemesis;

/**
 * Diagnostic snapshot of server-owned Nemesis state.
 */
public record NemesisStateSnapshot(int schemaVersion, boolean legacyPlatformImported, boolean awakened,
                                   NemesisOrbitPhase orbitPhase, double orbitProgress,
                                   Platform platform, Planetary planetary, CampaignEvent campaignEvent) {
    /**
     * Platform values as stored, with the state the saved data derives from them.
     */
    public record Platform(NemesisPlatformState state, boolean powered, int controlCode,
                           String ownerName, String ownerUuid, int rodCharges, boolean destroyed) {
    }
    /**
     * Planetary phase with its start time and phase end times, copied as they were read.
     */
    public record Planetary(boolean active, NemesisPlanetaryPhase phase, long phaseStartTime,
                            long chargeEndTime, long purgeEndTime, long ventEndTime, long returnEndTime) {
    }
    /**
     * Last recorded campaign event, with its serial and game time.
     */
    public record CampaignEvent(int serial, String type, String planet, String faction,
                                float value, long gameTime) {
    }
}
