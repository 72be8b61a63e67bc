/*
 * Keeps the Nemesis campaign's per-sector state across saves, as one shared instance in the
 * storage of m_129783_. Callers fetch records through sector or sectorByKey, which create empty
 * ones on demand, and change them through SectorRecord's add and increment methods. decayAll
 * shrinks decaying values by elapsed time and prunes records holding nothing, m_7176_ writes only
 * non-empty records, and load clamps every value back into range.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Nemesis campaign's memory of the overworld: one record per 512-block sector (keyed like
 * NemesisSectorHeatManager.sectorKey, ChunkPos.m_45589_(sectorX, sectorZ)), holding its heat
 * channels, anger, certainty, jammer readings, counters and peak heat, plus the world-wide
 * first-pulse flag.
 */
public final class NemesisCampaignSavedData extends SavedData {
    /**
     * Saved data is stored and found under this name, so changing it leaves existing campaigns
     * unread.
     */
    public static final String DATA_NAME = "ffbox_nemesis_campaign";
    public static final int SCHEMA_VERSION = 1;
    /** Same sector size as NemesisSectorHeatManager.SECTOR_SIZE. */
    private static final int SECTOR_SIZE = 512;

    /**
     * Keyed by packed sector coordinates; empty placeholder records may sit here until the next
     * decayAll.
     */
    private final Map<Long, SectorRecord> sectors = new HashMap<>();
    private boolean firstPulseGranted;

    /**
     * Fetches the shared instance, built by load from a saved tag or by the no-argument
     * constructor when none exists yet.
     */
    public static NemesisCampaignSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                NemesisCampaignSavedData::load,
                NemesisCampaignSavedData::new,
                DATA_NAME);
    }

    /**
     * Every float channel is clamped to 0..250 and every counter and timestamp to at least 0, so a
     * damaged save cannot carry out-of-range values into play.
     */
    public static NemesisCampaignSavedData load(CompoundTag tag) {
        NemesisCampaignSavedData data = new NemesisCampaignSavedData();
        data.firstPulseGranted = tag.m_128471_("FirstPulseGranted");
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_("Sectors", 10);
        // A repeated Key overwrites the earlier entry, so the last one in the list wins.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            SectorRecord record = new SectorRecord();
            record.thermal = clamp(entry.m_128457_("Thermal"));
            record.rf = clamp(entry.m_128457_("Rf"));
            record.industry = clamp(entry.m_128457_("Industry"));
            record.create = clamp(entry.m_128457_("Create"));
            record.mekanism = clamp(entry.m_128457_("Mekanism"));
            record.frontierworks = clamp(entry.m_128457_("Frontierworks"));
            record.jammer = clamp(entry.m_128457_("Jammer"));
            record.jammerExposure = clamp(entry.m_128457_("JammerExposure"));
            record.anger = clamp(entry.m_128457_("Anger"));
            record.certainty = clamp(entry.m_128457_("Certainty"));
            record.peak = clamp(entry.m_128457_("Peak"));
            record.searches = Math.max(0, entry.m_128451_("Searches"));
            record.escapes = Math.max(0, entry.m_128451_("Escapes"));
            record.lockEscapes = Math.max(0, entry.m_128451_("LockEscapes"));
            record.lockdownSurvivals = Math.max(0, entry.m_128451_("LockdownSurvivals"));
            record.wariumKills = Math.max(0, entry.m_128451_("WariumKills"));
            record.lastActivity = Math.max(0L, entry.m_128454_("LastActivity"));
            record.lastDecay = Math.max(0L, entry.m_128454_("LastDecay"));
            data.sectors.put(entry.m_128454_("Key"), record);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        tag.m_128379_("FirstPulseGranted", firstPulseGranted);
        ListTag list = new ListTag();
        for (Map.Entry<Long, SectorRecord> entry : sectors.entrySet()) {
            SectorRecord record = entry.getValue();
            // Skipping empty records keeps the placeholders that sectorByKey inserts out of the
            // save.
            if (record.isEmpty()) continue;
            CompoundTag sector = new CompoundTag();
            sector.m_128356_("Key", entry.getKey());
            sector.m_128350_("Thermal", record.thermal);
            sector.m_128350_("Rf", record.rf);
            sector.m_128350_("Industry", record.industry);
            sector.m_128350_("Create", record.create);
            sector.m_128350_("Mekanism", record.mekanism);
            sector.m_128350_("Frontierworks", record.frontierworks);
            sector.m_128350_("Jammer", record.jammer);
            sector.m_128350_("JammerExposure", record.jammerExposure);
            sector.m_128350_("Anger", record.anger);
            sector.m_128350_("Certainty", record.certainty);
            sector.m_128350_("Peak", record.peak);
            sector.m_128405_("Searches", record.searches);
            sector.m_128405_("Escapes", record.escapes);
            sector.m_128405_("LockEscapes", record.lockEscapes);
            sector.m_128405_("LockdownSurvivals", record.lockdownSurvivals);
            sector.m_128405_("WariumKills", record.wariumKills);
            sector.m_128356_("LastActivity", record.lastActivity);
            sector.m_128356_("LastDecay", record.lastDecay);
            list.add(sector);
        }
        tag.m_128365_("Sectors", list);
        return tag;
    }

    /**
     * Decays every sector by factorPerSecond for each whole second since its last decay, and
     * drops sectors with nothing left to remember.
     */
    public void decayAll(long now, float factorPerSecond) {
        // Removing through the iterator lets records be dropped while the map is being walked.
        Iterator<SectorRecord> iterator = sectors.values().iterator();
        while (iterator.hasNext()) {
            SectorRecord record = iterator.next();
            record.decay(now, factorPerSecond);
            if (record.isEmpty()) iterator.remove();
        }
        m_77762_();
    }

    /** A lookup inserts an empty record when none exists. */
    public SectorRecord sectorByKey(long key) {
        // Even a read-only lookup leaves an entry behind; a new record is empty, so the next
        // decayAll removes it unless something was added.
        return sectors.computeIfAbsent(key, ignored -> new SectorRecord());
    }

    public SectorRecord sector(int sectorX, int sectorZ) {
        // Packs the coordinates with ChunkPos.m_45589_, the same key layout that hottestSectors
        // unpacks.
        return sectorByKey(ChunkPos.m_45589_(sectorX, sectorZ));
    }

    public boolean firstPulseGranted() {
        return firstPulseGranted;
    }

    public void setFirstPulseGranted(boolean granted) {
        this.firstPulseGranted = granted;
        m_77762_();
    }

    /**
     * Sectors with any current heat, hottest first, at most limit of them. Sector keys unpack as
     * x in the low 32 bits and z in the high 32 bits.
     */
    public List<SectorSnapshot> hottestSectors(int limit) {
        List<SectorSnapshot> result = new ArrayList<>();
        for (Map.Entry<Long, SectorRecord> entry : sectors.entrySet()) {
            float score = entry.getValue().heat();
            // The 0.01 cut-off matches snap, so sectors whose heat has decayed away are left out.
            if (score < 0.01F) continue;
            // Example: sectorX -1 and sectorZ 2 come from the low and high halves of the key, with
            // the signed shift keeping z's sign. That gives a centre at (-512 + 256, 1024 + 256) =
            // (-256, 1280).
            int sectorX = (int) (long) entry.getKey();
            int sectorZ = (int) (entry.getKey() >> 32);
            result.add(new SectorSnapshot(sectorX, sectorZ,
                    sectorX * (double) SECTOR_SIZE + SECTOR_SIZE / 2.0D,
                    sectorZ * (double) SECTOR_SIZE + SECTOR_SIZE / 2.0D, score));
        }
        result.sort(Comparator.comparingDouble(SectorSnapshot::score).reversed());
        // The sublist is copied so the result does not share the sorted list; a zero or negative
        // limit gives an empty list when any sector qualified.
        return result.size() > limit ? new ArrayList<>(result.subList(0, Math.max(0, limit))) : result;
    }

    private static float clamp(float value) {
        // Every heat-like value stays in 0..250; for example 300 becomes 250 and -5 becomes 0.
        return Math.max(0.0F, Math.min(250.0F, value));
    }

    public static final class SectorRecord {
        private float thermal;
        private float rf;
        private float industry;
        private float create;
        private float mekanism;
        private float frontierworks;
        private float jammer;
        private float jammerExposure;
        private float anger;
        private float certainty;
        private float peak;
        private int searches;
        private int escapes;
        private int lockEscapes;
        private int lockdownSurvivals;
        private int wariumKills;
        private long lastActivity;
        /**
         * A value of 0 means the decay clock has not started yet; touch and decay both treat it as
         * unset.
         */
        private long lastDecay;

        /**
         * The aggregated machine emission of the sector's cells. A channel is raised to the
         * sample, never lowered, so combat heat added on top is kept until it decays.
         */
        public void setMachineSample(float thermal, float rf, float industry, float create, float mekanism,
                                     float frontierworks, long now) {
            // Example: thermal 40 with a sample of 30 stays 40, while a sample of 60 raises it to
            // 60. The sample is clamped first, so 300 gives 250.
            this.thermal = Math.max(this.thermal, clamp(thermal));
            this.rf = Math.max(this.rf, clamp(rf));
            this.industry = Math.max(this.industry, clamp(industry));
            this.create = Math.max(this.create, clamp(create));
            this.mekanism = Math.max(this.mekanism, clamp(mekanism));
            this.frontierworks = Math.max(this.frontierworks, clamp(frontierworks));
            touch(now);
        }

        /**
         * Negative amounts lower a channel, but clamp stops it at 0. Each call then runs touch, so
         * peak reflects the heat after the change.
         */
        public void addThermal(float amount, long now) { thermal = clamp(thermal + amount); touch(now); }
        public void addRf(float amount, long now) { rf = clamp(rf + amount); touch(now); }
        public void addIndustry(float amount, long now) { industry = clamp(industry + amount); touch(now); }
        public void addJammer(float amount, long now) { jammer = clamp(jammer + amount); touch(now); }
        public void addJammerExposure(float amount, long now) { jammerExposure = clamp(jammerExposure + amount); touch(now); }
        public void addAnger(float amount, long now) { anger = clamp(anger + amount); touch(now); }
        public void addCertainty(float amount, long now) { certainty = clamp(certainty + amount); touch(now); }

        public void addWariumKill(int count, long now) {
            wariumKills = Math.max(0, wariumKills + count);
            touch(now);
        }

        public void incrementSearches() {
            // Unlike the other mutators it does not call touch, so it neither moves lastActivity
            // nor starts the decay clock nor raises peak.
            searches++;
        }

        public void incrementEscape(boolean fromLock, long now) {
            // Every lock escape is also counted as an escape.
            escapes++;
            if (fromLock) lockEscapes++;
            touch(now);
        }

        public void incrementLockdownSurvival(long now) {
            lockdownSurvivals++;
            touch(now);
        }

        public float anger() { return anger; }
        public float certainty() { return certainty; }
        public int searches() { return searches; }
        public int wariumKills() { return wariumKills; }

        /** The highest heat this sector has reached; it does not decay. */
        public float peak() { return peak; }

        /**
         * Current heat: the emission total of the three main channels (dominant plus 18% of the
         * others) plus the sector's jammer heat, capped at 250.
         */
        float heat() {
            // Only thermal, rf, industry and jammer feed heat; create, mekanism and frontierworks
            // are stored, saved and decayed but do not change it.
            return clamp(NemesisEmissionMath.total(thermal, rf, industry) + jammer);
        }

        /**
         * Records the activity time, starts the decay clock on first use, and raises the peak.
         */
        private void touch(long now) {
            lastActivity = now;
            // Starting the clock here makes the first decay measure from the first activity.
            if (lastDecay == 0L) lastDecay = now;
            // Since peak only grows and never decays, a record that was ever touched with heat
            // above 0 is never empty. It therefore stays in the map and in the save.
            peak = Math.max(peak, heat());
        }

        private void decay(long now, float factorPerSecond) {
            // An unset clock, or a now earlier than the last decay, only resets the clock and
            // decays nothing.
            if (lastDecay == 0L || now < lastDecay) {
                lastDecay = now;
                return;
            }
            long ticks = now - lastDecay;
            // Under one second the clock is left alone, so short gaps add up.
            if (ticks < 20L) return;
            // Example: factorPerSecond 0.9 over 40 ticks gives 0.9^2 = 0.81, so thermal 100
            // becomes 81. Over 30 ticks the factor is 0.9^1.5, about 0.854.
            float factor = (float) Math.pow(factorPerSecond, ticks / 20.0D);
            thermal = snap(thermal * factor);
            rf = snap(rf * factor);
            industry = snap(industry * factor);
            create = snap(create * factor);
            mekanism = snap(mekanism * factor);
            frontierworks = snap(frontierworks * factor);
            jammer = snap(jammer * factor);
            jammerExposure = snap(jammerExposure * factor);
            anger = snap(anger * factor);
            certainty = snap(certainty * factor);
            // The clock moves only when a decay is applied; peak, the counters and lastActivity
            // are never scaled.
            lastDecay = now;
        }

        /** Nothing decaying left, no peak and no counters. */
        private boolean isEmpty() {
            return thermal + rf + industry + create + mekanism + frontierworks + jammer + jammerExposure
                    + anger + certainty + peak <= 0.0F
                    && searches == 0 && escapes == 0 && lockdownSurvivals == 0 && wariumKills == 0;
        }

        /** Values below 0.01 snap to 0, so decay reaches zero. */
        private static float snap(float value) {
            // Example: 0.009 becomes 0 while 0.01 is kept, so repeated multiplication cannot leave
            // a value hovering just above zero.
            return value < 0.01F ? 0.0F : value;
        }
    }

    /** A sector's position (block coordinates of its centre) and heat score. */
    public record SectorSnapshot(int sectorX, int sectorZ, double centerX, double centerZ, float score) {
    }
}
