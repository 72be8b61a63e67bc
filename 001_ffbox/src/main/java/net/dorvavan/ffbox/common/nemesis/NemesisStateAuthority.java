/*
 * Gives server code static access to the Nemesis platform state kept in NemesisOrbitSavedData.
 * Each call fetches that saved data again through data(), which rejects a null server, and then
 * reads or writes one value. Legacy platform values are imported only while the saved data reports
 * no earlier import. snapshot combines orbit saved data, the orbit manager's campaign map state
 * and planetary saved data into one record for diagnostics.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.server.MinecraftServer;

/**
 * Server-side access to persisted Nemesis platform state.
 *
 * <p>Legacy block state may be imported only once; after that, the data file is authoritative
 * and later imports are ignored.</p>
 */
public final class NemesisStateAuthority {
    /**
     * Holds only static methods, so no instances are made.
     */
    private NemesisStateAuthority() {
    }

    /**
     * Returns true only when it ran the import. Once legacyPlatformImported reports true, it
     * returns false and leaves the stored values unchanged, so the passed legacy values reach the
     * saved state only the first time.
     */
    public static boolean importLegacyPlatformState(MinecraftServer server, boolean powered,
                                                    int controlCode, String ownerName,
                                                    String ownerUuid, int rodCharges,
                                                    boolean destroyed) {
        NemesisOrbitSavedData data = data(server);
        if (data.legacyPlatformImported()) return false;
        data.importLegacyPlatformState(powered, controlCode, ownerName, ownerUuid, rodCharges, destroyed);
        return true;
    }

    public static boolean legacyPlatformImported(MinecraftServer server) {
        return data(server).legacyPlatformImported();
    }

    public static boolean isPlatformPowered(MinecraftServer server) {
        return data(server).platformPowered();
    }

    public static int platformControlCode(MinecraftServer server) {
        return data(server).platformControlCode();
    }

    public static String platformOwnerName(MinecraftServer server) {
        return data(server).platformOwnerName();
    }

    public static String platformOwnerUuid(MinecraftServer server) {
        return data(server).platformOwnerUuid();
    }

    public static int platformRodCharges(MinecraftServer server) {
        return data(server).platformRodCharges();
    }

    public static boolean isPlatformDestroyed(MinecraftServer server) {
        return data(server).platformDestroyed();
    }

    /**
     * Returns the state the saved data derives instead of computing it here.
     */
    public static NemesisPlatformState platformState(MinecraftServer server) {
        return data(server).platformState();
    }

    public static void setPlatformPowered(MinecraftServer server, boolean value) {
        data(server).setPlatformPowered(value);
    }

    public static void setPlatformControlCode(MinecraftServer server, int value) {
        data(server).setPlatformControlCode(value);
    }

    public static void setPlatformOwner(MinecraftServer server, String name, String uuid, int rodCharges) {
        data(server).setPlatformOwner(name, uuid, rodCharges);
    }

    /**
     * Clears the owner by storing an empty name and UUID and zero rod charges through
     * setPlatformOwner.
     */
    public static void clearPlatformOwner(MinecraftServer server) {
        data(server).setPlatformOwner("", "", 0);
    }

    public static void setPlatformRodCharges(MinecraftServer server, int value) {
        data(server).setPlatformRodCharges(value);
    }

    public static void setPlatformDestroyed(MinecraftServer server, boolean value) {
        data(server).setPlatformDestroyed(value);
    }

    /**
     * Reads the orbit saved data first, so a null server throws IllegalArgumentException before
     * the orbit manager or planetary data are touched. Each value is copied into the record as it
     * reads, so later changes to the saved data do not alter a snapshot already taken.
     */
    public static NemesisStateSnapshot snapshot(MinecraftServer server) {
        NemesisOrbitSavedData orbitData = data(server);
        NemesisOrbitManager.CampaignMapState orbit = NemesisOrbitManager.INSTANCE.campaignMapState(server);
        NemesisPlanetarySavedData planetary = NemesisPlanetarySavedData.get(server);
        return new NemesisStateSnapshot(
                orbitData.schemaVersion(),
                orbitData.legacyPlatformImported(),
                orbit.awakened(),
                orbit.phase(),
                orbit.progress(),
                new NemesisStateSnapshot.Platform(
                        orbitData.platformState(),
                        orbitData.platformPowered(),
                        orbitData.platformControlCode(),
                        orbitData.platformOwnerName(),
                        orbitData.platformOwnerUuid(),
                        orbitData.platformRodCharges(),
                        orbitData.platformDestroyed()
                ),
                new NemesisStateSnapshot.Planetary(
                        planetary.active(),
                        planetary.phase(),
                        planetary.phaseStartTime(),
                        planetary.chargeEndTime(),
                        planetary.purgeEndTime(),
                        planetary.ventEndTime(),
                        planetary.returnEndTime()
                ),
                new NemesisStateSnapshot.CampaignEvent(
                        orbitData.campaignEventSerial(),
                        orbitData.campaignEventType(),
                        orbitData.campaignEventPlanet(),
                        orbitData.campaignEventFaction(),
                        orbitData.campaignEventValue(),
                        orbitData.campaignEventGameTime()
                )
        );
    }

    /**
     * Null check shared by every public method: a null server throws IllegalArgumentException
     * instead of failing later inside the data lookup.
     */
    private static NemesisOrbitSavedData data(MinecraftServer server) {
        if (server == null) throw new IllegalArgumentException("server cannot be null");
        return NemesisOrbitSavedData.get(server);
    }
}
