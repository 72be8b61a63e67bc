/*
 * Stores, in one world-saved record, the state of a single planetary annihilation operation: its
 * phase timeline, the moving segment with its heading, the current firing campaign and running
 * totals. get fetches the record from the overworld's storage with load as its reader, and m_7176_
 * writes every field back under the same keys that load reads. start opens an operation and resets
 * every group of fields; the other mutators clamp or replace their inputs and then call m_77762_.
 * stop clears only the active flags, leaving the timeline, positions and totals as they were.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistence record for a planetary annihilation operation. Only the small
 * fixed-size lifecycle, movement, campaign and statistics state is stored here.
 */
public final class NemesisPlanetarySavedData extends SavedData {
    /**
     * Key under which get stores and looks up the record.
     */
    public static final String DATA_NAME = "ffbox_nemesis_planetary_annihilation";

    /**
     * Written in place of a null target UUID so the target field is never null when saved.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * Vent length assumed when rebuilding a record that has no phase data: 20*60*60*18 = 1,296,000
     * ticks, 18 hours at 20 ticks per second.
     */
    private static final long LEGACY_VENT_TICKS = 20L * 60L * 60L * 18L;
    /**
     * Return length for the same legacy rebuild: 20*60*20 = 24,000 ticks, 20 minutes, counted from
     * the vent end.
     */
    private static final long LEGACY_RETURN_TICKS = 20L * 60L * 20L;

    private boolean active;
    /**
     * These defaults describe an idle record; load and start overwrite them.
     */
    private NemesisPlanetaryPhase phase = NemesisPlanetaryPhase.INACTIVE;
    private long eventId;
    private UUID targetUuid = NIL_UUID;
    private String targetName = "";
    private long startGameTime;
    private long phaseStartTime;
    private long chargeEndTime;
    private long purgeEndTime;
    private long ventEndTime;
    private long returnEndTime;
    /**
     * Kept in 1..3 by clampSeverity on both load and start.
     */
    private int severity = 1;
    private long seed;

    private long segmentStartTime;
    /**
     * Default 1200 ticks (60 s); load and setSegment raise anything below 200 ticks to 200.
     */
    private int segmentDuration = 20 * 60;
    private double segmentStartX;
    /**
     * 64.0 matches the finiteY fallback used for non-finite Y values.
     */
    private double segmentStartY = 64.0D;
    private double segmentStartZ;
    private double segmentEndX;
    private double segmentEndY = 64.0D;
    private double segmentEndZ;
    private int waypointIndex;
    /**
     * Unit vector in the XZ plane; (1, 0) is used whenever no direction can be computed.
     */
    private double headingX = 1.0D;
    private double headingZ;
    private double theatreX;
    private double theatreZ;
    private double ventX;
    private double ventY = 64.0D;
    private double ventZ;

    /**
     * 0 means no campaign since the last start, because beginCampaign only stores 1..3.
     */
    private int campaignIndex;
    private boolean campaignActive;
    private long campaignStartTime;
    private long campaignEndTime;
    private long campaignNextShotTime;
    /**
     * Step counter for the current campaign, capped at 5 by advanceCampaignSecond and set to 5 by
     * finishCampaign.
     */
    private int campaignSecond;
    private double campaignTargetX;
    private double campaignTargetZ;

    /**
     * Running totals since start; load keeps changedBlocks at least scorchedColumns.
     */
    private long scorchedColumns;
    private long changedBlocks;
    private long damagedEntities;
    private long salvos;
    private long gasRounds;

    /**
     * Passes load and the no-argument constructor with DATA_NAME to the overworld's storage, so
     * whichever level calls in, the record belongs to the overworld.
     */
    public static NemesisPlanetarySavedData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(NemesisPlanetarySavedData::load, NemesisPlanetarySavedData::new, DATA_NAME);
    }

    /**
     * Clamps everything it reads: negative times and counts become 0, non-finite coordinates
     * become 0 (Y becomes 64), and ranged ints are pulled into range.
     */
    public static NemesisPlanetarySavedData load(CompoundTag tag) {
        NemesisPlanetarySavedData data = new NemesisPlanetarySavedData();
        data.active = tag.m_128471_("Active");
        data.eventId = Math.max(0L, tag.m_128454_("EventId"));
        if (tag.m_128403_("TargetUuid")) data.targetUuid = tag.m_128342_("TargetUuid");
        data.targetName = tag.m_128461_("TargetName");
        data.startGameTime = Math.max(0L, tag.m_128454_("StartGameTime"));

        if (tag.m_128441_("Phase")) {
            data.phase = NemesisPlanetaryPhase.byId(tag.m_128451_("Phase"));
            data.phaseStartTime = Math.max(0L, tag.m_128454_("PhaseStartTime"));
            // Each end time is forced no earlier than the one before it, so the timeline never
            // runs backwards: with StartGameTime 1000 and a stored ChargeEndTime of 500,
            // chargeEndTime becomes 1000.
            data.chargeEndTime = Math.max(data.startGameTime, tag.m_128454_("ChargeEndTime"));
            data.purgeEndTime = Math.max(data.chargeEndTime, tag.m_128454_("PurgeEndTime"));
            data.ventEndTime = Math.max(data.purgeEndTime, tag.m_128454_("VentEndTime"));
            data.returnEndTime = Math.max(data.ventEndTime, tag.m_128454_("ReturnEndTime"));
        } else {
            // Older records without phase data: rebuild the timeline from charge ticks and end time.
            long legacyChargeTicks = Math.max(0L, tag.m_128454_("ChargeTicks"));
            // Example: start 1000, ChargeTicks 400 and EndGameTime 900 give chargeEnd 1400,
            // purgeEnd max(1400, 900) = 1400, ventEnd 1,297,400 and returnEnd 1,321,400.
            long legacyPurgeEnd = Math.max(data.startGameTime + legacyChargeTicks, tag.m_128454_("EndGameTime"));
            data.chargeEndTime = data.startGameTime + legacyChargeTicks;
            data.purgeEndTime = legacyPurgeEnd;
            data.ventEndTime = data.purgeEndTime + LEGACY_VENT_TICKS;
            data.returnEndTime = data.ventEndTime + LEGACY_RETURN_TICKS;
            // A legacy record can only come back as CHARGE or INACTIVE, and its phase is taken to
            // start at the operation start.
            data.phase = data.active ? NemesisPlanetaryPhase.CHARGE : NemesisPlanetaryPhase.INACTIVE;
            data.phaseStartTime = data.startGameTime;
        }

        data.severity = clampSeverity(tag.m_128451_("Severity"));
        data.seed = tag.m_128454_("Seed");
        data.segmentStartTime = Math.max(0L, tag.m_128454_("SegmentStartTime"));
        data.segmentDuration = Math.max(20 * 10, tag.m_128451_("SegmentDuration"));
        data.segmentStartX = finite(tag.m_128459_("SegmentStartX"));
        data.segmentStartY = finiteY(tag.m_128459_("SegmentStartY"));
        data.segmentStartZ = finite(tag.m_128459_("SegmentStartZ"));
        data.segmentEndX = finite(tag.m_128459_("SegmentEndX"));
        data.segmentEndY = finiteY(tag.m_128459_("SegmentEndY"));
        data.segmentEndZ = finite(tag.m_128459_("SegmentEndZ"));
        data.waypointIndex = Math.max(0, tag.m_128451_("WaypointIndex"));
        // Keys guarded by m_128441_ fall back when absent: heading to (1, 0), theatre to the
        // segment start, vent to the segment end. A loaded heading is used as stored and is not
        // renormalised through setHeading.
        data.headingX = finite(tag.m_128441_("HeadingX") ? tag.m_128459_("HeadingX") : 1.0D);
        data.headingZ = finite(tag.m_128459_("HeadingZ"));
        data.theatreX = finite(tag.m_128441_("TheatreX") ? tag.m_128459_("TheatreX") : data.segmentStartX);
        data.theatreZ = finite(tag.m_128441_("TheatreZ") ? tag.m_128459_("TheatreZ") : data.segmentStartZ);
        data.ventX = finite(tag.m_128441_("VentX") ? tag.m_128459_("VentX") : data.segmentEndX);
        data.ventY = finiteY(tag.m_128441_("VentY") ? tag.m_128459_("VentY") : data.segmentEndY);
        data.ventZ = finite(tag.m_128441_("VentZ") ? tag.m_128459_("VentZ") : data.segmentEndZ);

        // Clamped to 0..3 here, while beginCampaign uses 1..3, so 0 is only ever read back, never
        // set by a campaign.
        data.campaignIndex = Math.max(0, Math.min(3, tag.m_128451_("CampaignIndex")));
        data.campaignActive = tag.m_128471_("CampaignActive");
        data.campaignStartTime = Math.max(0L, tag.m_128454_("CampaignStartTime"));
        data.campaignEndTime = Math.max(data.campaignStartTime, tag.m_128454_("CampaignEndTime"));
        data.campaignNextShotTime = Math.max(0L, tag.m_128454_("CampaignNextShotTime"));
        data.campaignSecond = Math.max(0, Math.min(5, tag.m_128451_("CampaignSecond")));
        data.campaignTargetX = finite(tag.m_128459_("CampaignTargetX"));
        data.campaignTargetZ = finite(tag.m_128459_("CampaignTargetZ"));

        data.scorchedColumns = Math.max(0L, tag.m_128454_("ScorchedColumns"));
        // The floor at scorchedColumns matches the rule that each scorched column changes at least
        // one block.
        data.changedBlocks = Math.max(data.scorchedColumns, tag.m_128454_("ChangedBlocks"));
        data.damagedEntities = Math.max(0L, tag.m_128454_("DamagedEntities"));
        data.salvos = Math.max(0L, tag.m_128454_("Salvos"));
        data.gasRounds = Math.max(0L, tag.m_128454_("GasRounds"));

        // Runs last so an inactive record always reads as INACTIVE, whatever Phase said.
        if (!data.active) data.phase = NemesisPlanetaryPhase.INACTIVE;
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Active", active);
        tag.m_128405_("Phase", phase.ordinal());
        tag.m_128356_("EventId", eventId);
        tag.m_128362_("TargetUuid", targetUuid);
        tag.m_128359_("TargetName", targetName);
        tag.m_128356_("StartGameTime", startGameTime);
        tag.m_128356_("PhaseStartTime", phaseStartTime);
        tag.m_128356_("ChargeEndTime", chargeEndTime);
        tag.m_128356_("PurgeEndTime", purgeEndTime);
        tag.m_128356_("VentEndTime", ventEndTime);
        tag.m_128356_("ReturnEndTime", returnEndTime);
        tag.m_128405_("Severity", severity);
        tag.m_128356_("Seed", seed);
        tag.m_128356_("SegmentStartTime", segmentStartTime);
        tag.m_128405_("SegmentDuration", segmentDuration);
        tag.m_128347_("SegmentStartX", segmentStartX);
        tag.m_128347_("SegmentStartY", segmentStartY);
        tag.m_128347_("SegmentStartZ", segmentStartZ);
        tag.m_128347_("SegmentEndX", segmentEndX);
        tag.m_128347_("SegmentEndY", segmentEndY);
        tag.m_128347_("SegmentEndZ", segmentEndZ);
        tag.m_128405_("WaypointIndex", waypointIndex);
        tag.m_128347_("HeadingX", headingX);
        tag.m_128347_("HeadingZ", headingZ);
        tag.m_128347_("TheatreX", theatreX);
        tag.m_128347_("TheatreZ", theatreZ);
        tag.m_128347_("VentX", ventX);
        tag.m_128347_("VentY", ventY);
        tag.m_128347_("VentZ", ventZ);
        tag.m_128405_("CampaignIndex", campaignIndex);
        tag.m_128379_("CampaignActive", campaignActive);
        tag.m_128356_("CampaignStartTime", campaignStartTime);
        tag.m_128356_("CampaignEndTime", campaignEndTime);
        tag.m_128356_("CampaignNextShotTime", campaignNextShotTime);
        tag.m_128405_("CampaignSecond", campaignSecond);
        tag.m_128347_("CampaignTargetX", campaignTargetX);
        tag.m_128347_("CampaignTargetZ", campaignTargetZ);
        tag.m_128356_("ScorchedColumns", scorchedColumns);
        tag.m_128356_("ChangedBlocks", changedBlocks);
        tag.m_128356_("DamagedEntities", damagedEntities);
        tag.m_128356_("Salvos", salvos);
        tag.m_128356_("GasRounds", gasRounds);
        return tag;
    }

    public boolean active() { return active; }
    public NemesisPlanetaryPhase phase() { return phase; }
    public long eventId() { return eventId; }
    public UUID targetUuid() { return targetUuid; }
    public String targetName() { return targetName; }
    public long startGameTime() { return startGameTime; }
    public long phaseStartTime() { return phaseStartTime; }
    public long chargeEndTime() { return chargeEndTime; }
    public long purgeEndTime() { return purgeEndTime; }
    public long ventEndTime() { return ventEndTime; }
    public long returnEndTime() { return returnEndTime; }
    public int severity() { return severity; }
    public long seed() { return seed; }
    public long segmentStartTime() { return segmentStartTime; }
    public int segmentDuration() { return segmentDuration; }
    public double segmentStartX() { return segmentStartX; }
    public double segmentStartY() { return segmentStartY; }
    public double segmentStartZ() { return segmentStartZ; }
    public double segmentEndX() { return segmentEndX; }
    public double segmentEndY() { return segmentEndY; }
    public double segmentEndZ() { return segmentEndZ; }
    public int waypointIndex() { return waypointIndex; }
    public double headingX() { return headingX; }
    public double headingZ() { return headingZ; }
    public double theatreX() { return theatreX; }
    public double theatreZ() { return theatreZ; }
    public double ventX() { return ventX; }
    public double ventY() { return ventY; }
    public double ventZ() { return ventZ; }
    public int campaignIndex() { return campaignIndex; }
    public boolean campaignActive() { return campaignActive; }
    public long campaignStartTime() { return campaignStartTime; }
    public long campaignEndTime() { return campaignEndTime; }
    public long campaignNextShotTime() { return campaignNextShotTime; }
    public int campaignSecond() { return campaignSecond; }
    public double campaignTargetX() { return campaignTargetX; }
    public double campaignTargetZ() { return campaignTargetZ; }
    public long scorchedColumns() { return scorchedColumns; }
    public long changedBlocks() { return changedBlocks; }
    public long damagedEntities() { return damagedEntities; }
    public long salvos() { return salvos; }
    public long gasRounds() { return gasRounds; }

    /**
     * Each phase lasts at least 20 ticks: now 1000 with chargeTicks 0 and purgeTicks 200 gives
     * chargeEnd 1020 and purgeEnd 1220.
     */
    public void start(long eventId, UUID targetUuid, String targetName, long now,
                      long chargeTicks, long purgeTicks, long ventTicks, long returnTicks,
                      int severity, long seed, double x, double y, double z,
                      double headingX, double headingZ) {
        this.active = true;
        this.phase = NemesisPlanetaryPhase.CHARGE;
        // At least 1, so a started record never keeps the default id 0.
        this.eventId = Math.max(1L, eventId);
        this.targetUuid = targetUuid == null ? NIL_UUID : targetUuid;
        this.targetName = targetName == null ? "" : targetName;
        this.startGameTime = Math.max(0L, now);
        this.phaseStartTime = startGameTime;
        this.chargeEndTime = startGameTime + Math.max(20L, chargeTicks);
        this.purgeEndTime = chargeEndTime + Math.max(20L, purgeTicks);
        this.ventEndTime = purgeEndTime + Math.max(20L, ventTicks);
        this.returnEndTime = ventEndTime + Math.max(20L, returnTicks);
        this.severity = clampSeverity(severity);
        this.seed = seed;
        // The first segment is a single point at the start position; theatre and vent also begin
        // there and waypointIndex starts at 0.
        this.segmentStartTime = startGameTime;
        this.segmentDuration = 20 * 60;
        segmentStartX = finite(x);
        segmentStartY = finiteY(y);
        segmentStartZ = finite(z);
        segmentEndX = segmentStartX;
        segmentEndY = segmentStartY;
        segmentEndZ = segmentStartZ;
        waypointIndex = 0;
        setHeading(headingX, headingZ);
        theatreX = segmentStartX;
        theatreZ = segmentStartZ;
        ventX = segmentStartX;
        ventY = segmentStartY;
        ventZ = segmentStartZ;
        // Campaign state and all totals are cleared so a new operation never inherits counts from
        // the previous one.
        campaignIndex = 0;
        campaignActive = false;
        campaignStartTime = 0L;
        campaignEndTime = 0L;
        campaignNextShotTime = 0L;
        campaignSecond = 0;
        campaignTargetX = 0.0D;
        campaignTargetZ = 0.0D;
        scorchedColumns = 0L;
        changedBlocks = 0L;
        damagedEntities = 0L;
        salvos = 0L;
        gasRounds = 0L;
        m_77762_();
    }

    /**
     * Clears only the active flags; an already-running campaign's timing and the totals stay
     * readable.
     */
    public void stop() {
        active = false;
        phase = NemesisPlanetaryPhase.INACTIVE;
        campaignActive = false;
        m_77762_();
    }

    public void setPhase(NemesisPlanetaryPhase phase, long now) {
        NemesisPlanetaryPhase safe = phase == null ? NemesisPlanetaryPhase.INACTIVE : phase;
        // Returns without calling m_77762_ when nothing would change.
        if (this.phase == safe && this.phaseStartTime == now) return;
        this.phase = safe;
        this.phaseStartTime = Math.max(0L, now);
        // active follows the phase's lifecycleActive(), so this is also how the lifecycle can end;
        // campaignActive is left as it was.
        this.active = safe.lifecycleActive();
        m_77762_();
    }

    public void setTarget(UUID uuid, String name) {
        this.targetUuid = uuid == null ? NIL_UUID : uuid;
        this.targetName = name == null ? "" : name;
        m_77762_();
    }

    public void setSegment(long now, int duration, double startX, double startY, double startZ,
                           double endX, double endY, double endZ) {
        segmentStartTime = Math.max(0L, now);
        segmentDuration = Math.max(20 * 10, duration);
        segmentStartX = finite(startX);
        segmentStartY = finiteY(startY);
        segmentStartZ = finite(startZ);
        segmentEndX = finite(endX);
        segmentEndY = finiteY(endY);
        segmentEndZ = finite(endZ);
        // waypointIndex counts every segment set since start; the new heading points from start to
        // end, e.g. start (0, 0) to end (30, 40) gives length 50 and heading (0.6, 0.8).
        waypointIndex++;
        setHeading(segmentEndX - segmentStartX, segmentEndZ - segmentStartZ);
        m_77762_();
    }

    public void setVentPoint(double x, double y, double z) {
        ventX = finite(x);
        ventY = finiteY(y);
        ventZ = finite(z);
        m_77762_();
    }

    /**
     * A campaign spans 100 ticks (5 s) with its first shot due at once; an index outside 1..3 is
     * clamped, so 0 becomes 1 and 7 becomes 3.
     */
    public void beginCampaign(int index, long now, double targetX, double targetZ) {
        campaignIndex = Math.max(1, Math.min(3, index));
        campaignActive = true;
        campaignStartTime = Math.max(0L, now);
        campaignEndTime = campaignStartTime + 100L;
        campaignNextShotTime = campaignStartTime;
        campaignSecond = 0;
        campaignTargetX = finite(targetX);
        campaignTargetZ = finite(targetZ);
        m_77762_();
    }

    public void advanceCampaignSecond(long nextShotTime) {
        // Stops at 5 however often it is called, matching the ceiling load applies.
        campaignSecond = Math.min(5, campaignSecond + 1);
        campaignNextShotTime = Math.max(0L, nextShotTime);
        m_77762_();
    }

    public void finishCampaign() {
        campaignActive = false;
        campaignSecond = 5;
        m_77762_();
    }

    public void addScorchResult(long columns, long blocks) {
        // Negative inputs add nothing, and the outer floor turns a sum that wrapped past
        // Long.MAX_VALUE into 0.
        scorchedColumns = Math.max(0L, scorchedColumns + Math.max(0L, columns));
        changedBlocks = Math.max(0L, changedBlocks + Math.max(0L, blocks));
        m_77762_();
    }

    public void addDamagedEntities(long count) {
        damagedEntities = Math.max(0L, damagedEntities + Math.max(0L, count));
        // Unlike the other mutators, m_77762_ is called only when the count was positive.
        if (count > 0L) m_77762_();
    }

    /**
     * Both counters go up by one and call m_77762_ every time.
     */
    public void incrementSalvos() { salvos++; m_77762_(); }
    public void incrementGasRounds() { gasRounds++; m_77762_(); }

    /**
     * Normalises (x, z) to unit length; a zero, near-zero (below 0.00001) or non-finite length
     * falls back to (1, 0), e.g. (3, 4) becomes (0.6, 0.8).
     */
    private void setHeading(double x, double z) {
        double length = Math.hypot(x, z);
        if (!Double.isFinite(length) || length < 0.00001D) {
            headingX = 1.0D;
            headingZ = 0.0D;
            return;
        }
        headingX = x / length;
        headingZ = z / length;
    }

    private static int clampSeverity(int value) {
        return Math.max(1, Math.min(3, value));
    }

    /**
     * NaN and infinities become 0 for X/Z and 64 for Y, so saved coordinates are always finite.
     */
    private static double finite(double value) { return Double.isFinite(value) ? value : 0.0D; }
    private static double finiteY(double value) { return Double.isFinite(value) ? value : 64.0D; }
}
