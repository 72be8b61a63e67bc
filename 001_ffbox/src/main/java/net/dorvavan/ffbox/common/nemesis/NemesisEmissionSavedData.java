/*
 * Keeps a persistent grid of emission readings for the overworld, one record per 128-block square
 * cell, keyed by its packed cell x and z. Callers fetch a cell with cellAt or cellByKey, which
 * creates an empty record on first lookup, and feed readings to it through setSample. decayAll
 * fades every record toward zero by elapsed game ticks and drops cells that are both nearly empty
 * and long unsampled. aggregateCampaignSector reads a 4 by 4 block of cells without creating any.
 * Saving writes only records whose total reaches 0.01, and loading clamps every stored channel
 * back into 0 to 250.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class NemesisEmissionSavedData extends SavedData {
    /**
     * Name under which the overworld's saved-data storage keeps this data; get passes it along
     * with load and the constructor.
     */
    public static final String DATA_NAME = "ffbox_nemesis_emissions";
    /**
     * Written into every save but never read back by load.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Edge length of a cell in blocks; cellCoordinate divides by it using floor division.
     */
    public static final int CELL_SIZE = 128;
    /**
     * A campaign sector spans this many cells per axis, so 4 by 4 cells or 512 by 512 blocks.
     */
    public static final int CELLS_PER_CAMPAIGN_SECTOR = 4;

    /**
     * Per-second multiplier used by decay; over 10 seconds (200 ticks) the factor is 0.9975^10,
     * about 0.975.
     */
    private static final float DECAY_PER_SECOND = 0.9975f;
    /**
     * A record below the persist threshold is removed by decayAll only after more than this many
     * ticks have passed since its last sample, which is 600 seconds at the 20 ticks per second
     * that decay assumes.
     */
    private static final long EMPTY_RETENTION_TICKS = 12_000L;

    /**
     * Keyed by the packed cell coordinates from cellKey; aggregateCampaignSector relies on the
     * same packing when it looks up cells by index.
     */
    private final Map<Long, CellRecord> cells = new HashMap<>();

    /**
     * Always uses the overworld's storage, so every caller shares one grid whatever dimension it
     * is in. load is used when stored data exists, and the no-argument constructor otherwise.
     */
    public static NemesisEmissionSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                NemesisEmissionSavedData::load,
                NemesisEmissionSavedData::new,
                DATA_NAME
        );
    }

    public static NemesisEmissionSavedData load(CompoundTag tag) {
        NemesisEmissionSavedData data = new NemesisEmissionSavedData();
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_("Cells", 10);
        // Rebuilds each cell. Float channels are clamped to 0..250, and counters and timestamps
        // are floored at zero, so a stored tag cannot push values out of range. trend is not
        // stored, so it restarts at zero after a load.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            CellRecord record = new CellRecord();
            record.thermal = clamp(entry.m_128457_("Thermal"));
            record.rf = clamp(entry.m_128457_("Rf"));
            record.industry = clamp(entry.m_128457_("Industry"));
            record.create = clamp(entry.m_128457_("Create"));
            record.mekanism = clamp(entry.m_128457_("Mekanism"));
            record.frontierworks = clamp(entry.m_128457_("Frontierworks"));
            record.sampleCount = Math.max(0, entry.m_128451_("SampleCount"));
            record.stableHotSamples = Math.max(0, entry.m_128451_("StableHotSamples"));
            record.lastSample = Math.max(0L, entry.m_128454_("LastSample"));
            record.lastDecay = Math.max(0L, entry.m_128454_("LastDecay"));
            // If the list holds duplicate keys, the last entry wins.
            data.cells.put(entry.m_128454_("Key"), record);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        ListTag list = new ListTag();
        for (Map.Entry<Long, CellRecord> entry : cells.entrySet()) {
            CellRecord record = entry.getValue();
            if (!record.shouldPersist()) {
                continue;
            }
            CompoundTag cell = new CompoundTag();
            cell.m_128356_("Key", entry.getKey());
            cell.m_128350_("Thermal", record.thermal);
            cell.m_128350_("Rf", record.rf);
            cell.m_128350_("Industry", record.industry);
            cell.m_128350_("Create", record.create);
            cell.m_128350_("Mekanism", record.mekanism);
            cell.m_128350_("Frontierworks", record.frontierworks);
            cell.m_128405_("SampleCount", record.sampleCount);
            cell.m_128405_("StableHotSamples", record.stableHotSamples);
            cell.m_128356_("LastSample", record.lastSample);
            cell.m_128356_("LastDecay", record.lastDecay);
            list.add(cell);
        }
        tag.m_128365_("Cells", list);
        return tag;
    }

    /**
     * Maps a block position to its cell and returns that cell's record, creating an empty one if
     * none exists.
     */
    public CellRecord cellAt(BlockPos pos) {
        return cellByKey(cellKey(pos));
    }

    /**
     * Never returns null. A missing key gets a fresh record with zero values and zero timestamps,
     * which stays in the map until decayAll removes it.
     */
    public CellRecord cellByKey(long key) {
        return cells.computeIfAbsent(key, ignored -> new CellRecord());
    }

    /**
     * Sums each channel and takes its maximum over the cells of one sector, without adding missing
     * cells to the map. For sectorX 2 and sectorZ -1 it reads cell x 8 to 11 and cell z -4 to -1.
     * An empty sector yields combine(0, 0) for every channel.
     */
    public SectorAggregate aggregateCampaignSector(int sectorX, int sectorZ) {
        float thermalSum = 0;
        float thermalMax = 0;
        float rfSum = 0;
        float rfMax = 0;
        float industrySum = 0;
        float industryMax = 0;
        float createSum = 0;
        float createMax = 0;
        float mekanismSum = 0;
        float mekanismMax = 0;
        float frontierworksSum = 0;
        float frontierworksMax = 0;

        int startX = sectorX * CELLS_PER_CAMPAIGN_SECTOR;
        int startZ = sectorZ * CELLS_PER_CAMPAIGN_SECTOR;
        for (int x = 0; x < CELLS_PER_CAMPAIGN_SECTOR; x++) {
            for (int z = 0; z < CELLS_PER_CAMPAIGN_SECTOR; z++) {
                CellRecord record = cells.get(ChunkPos.m_45589_(startX + x, startZ + z));
                if (record == null) {
                    continue;
                }
                thermalSum += record.thermal;
                thermalMax = Math.max(thermalMax, record.thermal);
                rfSum += record.rf;
                rfMax = Math.max(rfMax, record.rf);
                industrySum += record.industry;
                industryMax = Math.max(industryMax, record.industry);
                createSum += record.create;
                createMax = Math.max(createMax, record.create);
                mekanismSum += record.mekanism;
                mekanismMax = Math.max(mekanismMax, record.mekanism);
                frontierworksSum += record.frontierworks;
                frontierworksMax = Math.max(frontierworksMax, record.frontierworks);
            }
        }

        return new SectorAggregate(
                combine(thermalMax, thermalSum),
                combine(rfMax, rfSum),
                combine(industryMax, industrySum),
                combine(createMax, createSum),
                combine(mekanismMax, mekanismSum),
                combine(frontierworksMax, frontierworksSum)
        );
    }

    /**
     * Decays every cell to the given tick, then removes cells that are below the persist threshold
     * and were last sampled more than EMPTY_RETENTION_TICKS ago. A record that was never sampled
     * has lastSample 0, so it is removed once now passes 12000.
     */
    public void decayAll(long now) {
        Iterator<Map.Entry<Long, CellRecord>> iterator = cells.entrySet().iterator();
        while (iterator.hasNext()) {
            CellRecord record = iterator.next().getValue();
            record.decay(now);
            if (!record.shouldPersist() && now - record.lastSample > EMPTY_RETENTION_TICKS) {
                iterator.remove();
            }
        }
        m_77762_();
    }

    public static long cellKey(BlockPos pos) {
        return ChunkPos.m_45589_(cellCoordinate(pos.m_123341_()), cellCoordinate(pos.m_123343_()));
    }

    /**
     * Floor division keeps negative coordinates in their own cells: 127 maps to 0, 128 maps to 1,
     * and -1 maps to -1 rather than 0.
     */
    public static int cellCoordinate(int blockCoordinate) {
        return Math.floorDiv(blockCoordinate, CELL_SIZE);
    }

    /**
     * Passes the strongest cell and the sum of all the others to combineCells; a max of 30 and a
     * sum of 50 give combineCells(30, 20). The floor keeps the second argument from going
     * negative.
     */
    private static float combine(float max, float sum) {
        return NemesisEmissionMath.combineCells(max, Math.max(0.0F, sum - max));
    }

    /**
     * Bounds every stored channel to 0..250; setSample, blend and load all route values through
     * it.
     */
    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(250.0F, value));
    }

    /**
     * Holds one cell's smoothed channel levels plus its sampling bookkeeping. decay and
     * shouldPersist are reached only through the outer class.
     */
    public static final class CellRecord {
        private float thermal;
        private float rf;
        private float industry;
        private float create;
        private float mekanism;
        private float frontierworks;
        /**
         * Change in total between the last two samples; it fades with decay and is not persisted.
         */
        private float trend;
        private int sampleCount;
        /**
         * Consecutive samples with a total of at least 80, capped at 20. It resets when a sample
         * or a decay step drops the total below 80.
         */
        private int stableHotSamples;
        private long lastSample;
        private long lastDecay;

        public void setSample(
                float thermal,
                float rf,
                float industry,
                float create,
                float mekanism,
                float frontierworks,
                long now
        ) {
            float previous = total();
            // The first sample takes the readings as given, clamped. Later samples move each
            // channel 35% of the way toward the new reading, so a channel at 100 sampled at 0
            // becomes 65.
            boolean firstSample = sampleCount == 0;
            if (firstSample) {
                this.thermal = NemesisEmissionSavedData.clamp(thermal);
                this.rf = NemesisEmissionSavedData.clamp(rf);
                this.industry = NemesisEmissionSavedData.clamp(industry);
                this.create = NemesisEmissionSavedData.clamp(create);
                this.mekanism = NemesisEmissionSavedData.clamp(mekanism);
                this.frontierworks = NemesisEmissionSavedData.clamp(frontierworks);
            } else {
                this.thermal = blend(this.thermal, thermal, 0.35F);
                this.rf = blend(this.rf, rf, 0.35F);
                this.industry = blend(this.industry, industry, 0.35F);
                this.create = blend(this.create, create, 0.35F);
                this.mekanism = blend(this.mekanism, mekanism, 0.35F);
                this.frontierworks = blend(this.frontierworks, frontierworks, 0.35F);
            }
            sampleCount = Math.min(Integer.MAX_VALUE, sampleCount + 1);
            // Compares totals before and after this sample; on the first sample there is nothing
            // to compare with, so trend is zero.
            trend = firstSample ? 0F : total() - previous;
            stableHotSamples = total() >= 80F ? Math.min(20, stableHotSamples + 1) : 0;
            lastSample = now;
            // Resetting lastDecay here means decay counts only the time since this sample.
            lastDecay = now;
        }

        /**
         * Only thermal, rf and industry feed the total. The create, mekanism and frontierworks
         * channels therefore affect neither persistence, the hot threshold nor trend.
         */
        public float total() {
            return NemesisEmissionMath.total(thermal, rf, industry);
        }

        public float thermal() { return thermal; }
        public float rf() { return rf; }
        public float industry() { return industry; }
        public float create() { return create; }
        public float mekanism() { return mekanism; }
        public float frontierworks() { return frontierworks; }
        public float trend() { return trend; }
        public int sampleCount() { return sampleCount; }
        public int stableHotSamples() { return stableHotSamples; }
        public long lastSample() { return lastSample; }

        /**
         * A zero lastDecay, or a clock that moved backwards, only sets the baseline and does not
         * decay. Gaps under 20 ticks return without moving lastDecay, so short gaps add up until a
         * full second has passed.
         */
        private void decay(long now) {
            if (lastDecay == 0L) {
                lastDecay = now;
                return;
            }
            if (now < lastDecay) {
                lastDecay = now;
                return;
            }
            long ticks = now - lastDecay;
            if (ticks < 20L) {
                return;
            }
            // Fractional seconds count: 30 ticks gives 0.9975^1.5.
            float factor = (float) Math.pow(DECAY_PER_SECOND, ticks / 20.0D);
            thermal *= factor;
            rf *= factor;
            industry *= factor;
            create *= factor;
            mekanism *= factor;
            frontierworks *= factor;
            if (total() < 80F) {
                stableHotSamples = 0;
            }
            // Trends smaller than 0.01 in size snap to zero instead of shrinking forever.
            if (Math.abs(trend) < 0.01F) {
                trend = 0F;
            } else {
                trend *= factor;
            }
            lastDecay = now;
        }

        /**
         * Cells below this total are skipped when saving and become eligible for removal in
         * decayAll.
         */
        private boolean shouldPersist() {
            return total() >= 0.01F;
        }

        private static float blend(float current, float observed, float alpha) {
            return NemesisEmissionSavedData.clamp(current + (observed - current) * alpha);
        }
    }

    /**
     * Per-channel result of aggregateCampaignSector, each value produced by combine over one
     * sector.
     */
    public record SectorAggregate(
            float thermal,
            float rf,
            float industry,
            float create,
            float mekanism,
            float frontierworks
    ) {
    }
}
