/*
 * Keeps one world-wide record of the nemesis platform (power, control code, owner, rod charges,
 * destroyed flag), the latest campaign event, a free-form orbit runtime tag, uptime and awakening,
 * detection and automatic-sweep bookkeeping, and temporary spotlight positions. get fetches the
 * shared instance, load rebuilds it from a tag with clamped or defaulted values, and m_7176_
 * writes every field back under the same keys. Mutators normalise input the way load does (control
 * code to 0..2, counts and times to at least zero, null strings to empty) and then mark the data
 * dirty so it is saved; most of them skip that when nothing changed.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class NemesisOrbitSavedData extends SavedData {
    public static final String DATA_NAME = "ffbox_nemesis_state";
    public static final int CURRENT_SCHEMA_VERSION = 3;
    /**
     * Works out to 5,184,000 ticks, which at 20 ticks per second is three 24-hour days.
     */
    public static final long AWAKENING_THRESHOLD_TICKS = 20L * 60L * 60L * 24L * 3L;

    /**
     * Never below CURRENT_SCHEMA_VERSION: load raises older stored values to it and
     * importLegacyPlatformState resets it to it.
     */
    private int schemaVersion = CURRENT_SCHEMA_VERSION;
    private boolean legacyPlatformImported;
    /**
     * Starts true, so new data and tags without the key both load as powered.
     */
    private boolean platformPowered = true;
    /**
     * Kept within 0..2 by clampControlCode on every path that assigns it; 1 when absent.
     */
    private int platformControlCode = 1;
    private String platformOwnerName = "";
    private String platformOwnerUuid = "";
    private int platformRodCharges;
    private boolean platformDestroyed;
    private int campaignEventSerial;
    private String campaignEventType = "";
    private String campaignEventPlanet = "";
    private String campaignEventFaction = "";
    private float campaignEventValue;
    private long campaignEventGameTime;
    /**
     * Never null: setOrbitRuntime swaps null for an empty tag, and an empty tag is what
     * hasOrbitRuntime reports as no runtime.
     */
    private CompoundTag orbitRuntime = new CompoundTag();
    private long uptimeTicks;
    private boolean awakened;
    private int detectionSerial;
    private long nextAutomaticSweepGameTime;
    private int automaticTargetCursor;
    /**
     * Never null and never shared with callers: the setter and the getter both clone the array.
     */
    private long[] temporarySpotlightLights = new long[0];

    /**
     * Looks up the entry named DATA_NAME in the server level's data storage, building it with load
     * when saved data exists and with the no-argument constructor otherwise, so every caller gets
     * the same instance.
     */
    public static NemesisOrbitSavedData get(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        return level.m_8895_().m_164861_(
                NemesisOrbitSavedData::load,
                NemesisOrbitSavedData::new,
                DATA_NAME);
    }

    public static NemesisOrbitSavedData load(CompoundTag tag) {
        NemesisOrbitSavedData data = new NemesisOrbitSavedData();
        // A missing key gives CURRENT_SCHEMA_VERSION; a stored 2 is raised to 3, while a stored 5
        // stays 5 because only the lower bound is applied.
        data.schemaVersion = tag.m_128441_("SchemaVersion")
                ? Math.max(CURRENT_SCHEMA_VERSION, tag.m_128451_("SchemaVersion"))
                : CURRENT_SCHEMA_VERSION;
        data.legacyPlatformImported = tag.m_128471_("LegacyPlatformImported");
        // Reads the stored flag only when the key exists; otherwise the result is true, matching
        // the field default.
        data.platformPowered = !tag.m_128441_("PlatformPowered") || tag.m_128471_("PlatformPowered");
        // A stored 7 loads as 2 and a stored -1 as 0; a missing key gives 1.
        data.platformControlCode = clampControlCode(tag.m_128441_("PlatformControlCode")
                ? tag.m_128451_("PlatformControlCode") : 1);
        data.platformOwnerName = tag.m_128461_("PlatformOwnerName");
        data.platformOwnerUuid = tag.m_128461_("PlatformOwnerUuid");
        // Counts and times below are floored at zero, so a corrupted negative value loads as 0.
        data.platformRodCharges = Math.max(0, tag.m_128451_("PlatformRodCharges"));
        data.platformDestroyed = tag.m_128471_("PlatformDestroyed");
        data.campaignEventSerial = Math.max(0, tag.m_128451_("CampaignEventSerial"));
        data.campaignEventType = tag.m_128461_("CampaignEventType");
        data.campaignEventPlanet = tag.m_128461_("CampaignEventPlanet");
        data.campaignEventFaction = tag.m_128461_("CampaignEventFaction");
        data.campaignEventValue = tag.m_128457_("CampaignEventValue");
        data.campaignEventGameTime = Math.max(0L, tag.m_128454_("CampaignEventGameTime"));
        // An absent key yields an empty tag, which pairs with m_7176_ leaving the key out when the
        // runtime is empty.
        data.orbitRuntime = tag.m_128441_("OrbitRuntime")
                ? tag.m_128469_("OrbitRuntime").m_6426_()
                : new CompoundTag();
        data.uptimeTicks = Math.max(0L, tag.m_128454_("ffbox_nemesis_uptime_ticks"));
        data.awakened = tag.m_128471_("ffbox_nemesis_awakened");
        data.detectionSerial = Math.max(0, tag.m_128451_("ffbox_nemesis_detection_serial"));
        data.nextAutomaticSweepGameTime = Math.max(0L, tag.m_128454_("NextAutomaticSweepGameTime"));
        data.automaticTargetCursor = Math.max(0, tag.m_128451_("AutomaticTargetCursor"));
        data.temporarySpotlightLights = tag.m_128467_("ffbox_nemesis_temporary_spotlight_lights");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("SchemaVersion", schemaVersion);
        tag.m_128379_("LegacyPlatformImported", legacyPlatformImported);
        tag.m_128379_("PlatformPowered", platformPowered);
        tag.m_128405_("PlatformControlCode", platformControlCode);
        tag.m_128359_("PlatformOwnerName", platformOwnerName);
        tag.m_128359_("PlatformOwnerUuid", platformOwnerUuid);
        tag.m_128405_("PlatformRodCharges", platformRodCharges);
        tag.m_128379_("PlatformDestroyed", platformDestroyed);
        tag.m_128405_("CampaignEventSerial", campaignEventSerial);
        tag.m_128359_("CampaignEventType", campaignEventType);
        tag.m_128359_("CampaignEventPlanet", campaignEventPlanet);
        tag.m_128359_("CampaignEventFaction", campaignEventFaction);
        tag.m_128350_("CampaignEventValue", campaignEventValue);
        tag.m_128356_("CampaignEventGameTime", campaignEventGameTime);
        // Omitted when empty, so a world without runtime data carries no OrbitRuntime key at all.
        if (!orbitRuntime.m_128456_()) {
            tag.m_128365_("OrbitRuntime", orbitRuntime.m_6426_());
        }
        tag.m_128356_("ffbox_nemesis_uptime_ticks", uptimeTicks);
        tag.m_128379_("ffbox_nemesis_awakened", awakened);
        tag.m_128405_("ffbox_nemesis_detection_serial", detectionSerial);
        tag.m_128356_("NextAutomaticSweepGameTime", nextAutomaticSweepGameTime);
        tag.m_128405_("AutomaticTargetCursor", automaticTargetCursor);
        tag.m_128388_("ffbox_nemesis_temporary_spotlight_lights", temporarySpotlightLights);
        return tag;
    }

    public int schemaVersion() { return schemaVersion; }
    public boolean legacyPlatformImported() { return legacyPlatformImported; }
    public boolean platformPowered() { return platformPowered; }
    public int platformControlCode() { return platformControlCode; }
    public String platformOwnerName() { return platformOwnerName; }
    public String platformOwnerUuid() { return platformOwnerUuid; }
    public int platformRodCharges() { return platformRodCharges; }
    public boolean platformDestroyed() { return platformDestroyed; }
    public int campaignEventSerial() { return campaignEventSerial; }
    public String campaignEventType() { return campaignEventType; }
    public String campaignEventPlanet() { return campaignEventPlanet; }
    public String campaignEventFaction() { return campaignEventFaction; }
    public float campaignEventValue() { return campaignEventValue; }
    public long campaignEventGameTime() { return campaignEventGameTime; }
    /**
     * Reports false both before any runtime is set and after setOrbitRuntime(null).
     */
    public boolean hasOrbitRuntime() { return !orbitRuntime.m_128456_(); }
    public CompoundTag orbitRuntime() { return orbitRuntime.m_6426_(); }

    /**
     * Null becomes an empty tag; the dirty flag is raised only when the new tag differs from the
     * current one, so repeating the same runtime causes no save.
     */
    public void setOrbitRuntime(CompoundTag runtime) {
        CompoundTag safe = runtime == null ? new CompoundTag() : runtime.m_6426_();
        if (!orbitRuntime.equals(safe)) {
            orbitRuntime = safe;
            m_77762_();
        }
    }

    /**
     * Replaces every field of the single stored event and raises the serial by one per call, even
     * when the arguments repeat the last event; null strings are stored as empty and negative
     * times as 0.
     */
    public void recordCampaignEvent(String type, String planet,
                                    String faction, float value, long gameTime) {
        campaignEventSerial++;
        campaignEventType = safeString(type);
        campaignEventPlanet = safeString(planet);
        campaignEventFaction = safeString(faction);
        campaignEventValue = value;
        campaignEventGameTime = Math.max(0L, gameTime);
        m_77762_();
    }

    /**
     * Builds the platform state from three fields only; owner and rod charges do not affect it.
     */
    public NemesisPlatformState platformState() {
        return NemesisPlatformState.from(platformPowered, platformControlCode, platformDestroyed);
    }

    /**
     * Runs at most once per world: the first call sets legacyPlatformImported, which is saved, so
     * later calls return without touching anything, even after a restart.
     */
    public void importLegacyPlatformState(boolean powered, int controlCode, String ownerName,
                                          String ownerUuid, int rodCharges, boolean destroyed) {
        if (legacyPlatformImported) return;
        schemaVersion = CURRENT_SCHEMA_VERSION;
        legacyPlatformImported = true;
        platformPowered = powered;
        platformControlCode = clampControlCode(controlCode);
        platformOwnerName = safeString(ownerName);
        platformOwnerUuid = safeString(ownerUuid);
        platformRodCharges = Math.max(0, rodCharges);
        platformDestroyed = destroyed;
        m_77762_();
    }

    public void setPlatformPowered(boolean powered) {
        if (platformPowered != powered) {
            platformPowered = powered;
            m_77762_();
        }
    }

    public void setPlatformControlCode(int controlCode) {
        int safe = clampControlCode(controlCode);
        if (platformControlCode != safe) {
            platformControlCode = safe;
            m_77762_();
        }
    }

    /**
     * Owner name, UUID and charges are compared as a group; a change to any one rewrites all three
     * and marks the data dirty once.
     */
    public void setPlatformOwner(String name, String uuid, int rodCharges) {
        String safeName = safeString(name);
        String safeUuid = safeString(uuid);
        int safeCharges = Math.max(0, rodCharges);
        if (!platformOwnerName.equals(safeName)
                || !platformOwnerUuid.equals(safeUuid)
                || platformRodCharges != safeCharges) {
            platformOwnerName = safeName;
            platformOwnerUuid = safeUuid;
            platformRodCharges = safeCharges;
            m_77762_();
        }
    }

    public void setPlatformRodCharges(int rodCharges) {
        int safe = Math.max(0, rodCharges);
        if (platformRodCharges != safe) {
            platformRodCharges = safe;
            m_77762_();
        }
    }

    public void setPlatformDestroyed(boolean destroyed) {
        if (platformDestroyed != destroyed) {
            platformDestroyed = destroyed;
            m_77762_();
        }
    }

    public long uptimeTicks() { return uptimeTicks; }

    /**
     * Marks the data dirty even when the value is unchanged, unlike most other setters.
     */
    public void setUptimeTicks(long uptimeTicks) {
        this.uptimeTicks = Math.max(0L, uptimeTicks);
        m_77762_();
    }

    /**
     * Ticks counted since the last multiple of 200 reach the saved data only if another change
     * marks it dirty; for example at 1,399 ticks the stored value may still read 1,200.
     */
    public void addUptimeTick() {
        uptimeTicks++;
        // Only mark dirty every 200 ticks to avoid saving on every tick
        if (uptimeTicks % 200L == 0L) m_77762_();
    }

    public boolean awakened() { return awakened; }

    public void setAwakened(boolean awakened) {
        if (this.awakened != awakened) {
            this.awakened = awakened;
            m_77762_();
        }
    }

    public int detectionSerial() { return detectionSerial; }

    public long nextAutomaticSweepGameTime() { return nextAutomaticSweepGameTime; }

    public void setNextAutomaticSweepGameTime(long gameTime) {
        long safe = Math.max(0L, gameTime);
        if (nextAutomaticSweepGameTime != safe) {
            nextAutomaticSweepGameTime = safe;
            m_77762_();
        }
    }

    public int automaticTargetCursor() { return automaticTargetCursor; }

    /**
     * Wraps from Integer.MAX_VALUE back to 0 instead of overflowing to a negative index, and marks
     * the data dirty on every call.
     */
    public void advanceAutomaticTargetCursor() {
        automaticTargetCursor = automaticTargetCursor == Integer.MAX_VALUE
                ? 0 : automaticTargetCursor + 1;
        m_77762_();
    }

    /**
     * Returns a copy, so changing the returned array leaves the stored positions unchanged until
     * setTemporarySpotlightLights is called.
     */
    public long[] temporarySpotlightLights() { return temporarySpotlightLights.clone(); }

    public void setTemporarySpotlightLights(long[] positions) {
        temporarySpotlightLights = positions == null ? new long[0] : positions.clone();
        m_77762_();
    }

    /**
     * Returns at least 1: the field starts at 0 or a non-negative loaded value, and on reaching
     * Integer.MAX_VALUE it restarts at 1 rather than 0 or a negative number.
     */
    public int nextDetectionSerial() {
        if (detectionSerial == Integer.MAX_VALUE) detectionSerial = 1;
        else detectionSerial++;
        m_77762_();
        return detectionSerial;
    }

    /**
     * Pins values to 0..2, for example 5 becomes 2 and -3 becomes 0.
     */
    private static int clampControlCode(int value) {
        return Math.max(0, Math.min(2, value));
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }
}
