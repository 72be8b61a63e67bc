/*
 * Picks and prepares the ground site of the tower entrance and keeps that choice in saved world
 * data. Outside code sets requested and hands in candidate corners through offerSite. chooseTick
 * then scans one candidate across server ticks, first at the probe columns and then at every
 * column of the 81 by 97 footprint. While scanning it holds search tickets on the chunks it
 * touches and rejects the candidate on the first failed check. Once all columns pass, origin is
 * fixed and the column heights are kept, and blocks turns them into clearing, filling and layout
 * placements.
 */
package net.dorvavan.ffbox.common.tower;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

final class TowerEntrance extends SavedData {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Block tags under the ffbox namespace; VALUE is one of the tags the vegetation test accepts.
     */
    private static final class VegetationTag {
        static final TagKey<Block> VALUE = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("ffbox", "tower_vegetation"));
        static final TagKey<Block> GROUND = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("ffbox", "tower_natural_ground"));
    }
    private static final List<TowerEntranceSearch.Offset> PROBES = TowerEntranceSearch.PROBES;
    /**
     * Ticket type for chunks held during a candidate scan, compared by chunk key, which is also
     * the value passed with each ticket.
     */
    private static final TicketType<Long> SEARCH_TICKET = TicketType.m_9465_("ffbox_tower_search", Long::compareTo, 40);
    /**
     * Chunks carrying a search ticket for the current candidate; chooseTick fills it and only
     * releaseSearch empties it.
     */
    private final Set<ChunkPos> heldChunks = new HashSet<>();
    /**
     * Number of times the scan stopped to wait on an unloaded chunk, reported in logs and reset on
     * reject.
     */
    private int chunkLoads;

    BlockPos origin;
    boolean ready;
    boolean requested;
    boolean failed;
    /**
     * Corner of the candidate being scanned, with y fixed at 0; set by offerSite and cleared by
     * reject.
     */
    private BlockPos proposed;
    private int attempts;
    /**
     * Next footprint column to measure, as z * 81 + x, the same index blocks uses to read heights.
     */
    private int cursor;
    /**
     * Lowest and highest ground height seen for the candidate, probe columns included; reject
     * resets them to these sentinels.
     */
    private int minimum = Integer.MAX_VALUE;
    private int maximum = Integer.MIN_VALUE;
    // one ground height per column of the 81 x 97 footprint
    private final int[] heights = new int[7857];
    private boolean preparedGround;
    private boolean checkedClaims;
    /**
     * Index into PROBES; probe columns are measured but never stored in heights.
     */
    private int probe;

    /**
     * Loads or creates the single instance stored under ffbox_tower_entrance in the data storage
     * reached through m_129783_.
     */
    static TowerEntrance get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(TowerEntrance::load,
                TowerEntrance::new, "ffbox_tower_entrance");
    }

    /**
     * Restores only origin, ready, attempts, proposed and the heights. requested, failed and the
     * scan position are not saved, so a reloaded candidate restarts at its first probe and stays
     * idle until requested is set again.
     */
    private static TowerEntrance load(CompoundTag tag) {
        TowerEntrance data = new TowerEntrance();
        if (tag.m_128441_("Origin")) data.origin = BlockPos.m_122022_(tag.m_128454_("Origin"));
        data.ready = tag.m_128471_("Ready");
        // A stored candidate is kept only when the tag carries SearchVersion 7 and no origin
        // exists, so a tag from any other search version drops it.
        if (tag.m_128451_("SearchVersion") == 7 && data.origin == null
                && tag.m_128441_("Proposed"))
            data.proposed = BlockPos.m_122022_(tag.m_128454_("Proposed"));
        data.attempts = Math.max(0, tag.m_128451_("Attempts"));
        int[] ground = tag.m_128465_("GroundHeights");
        // Heights are taken only with an origin and exactly 7857 values; otherwise preparedGround
        // stays false, and blocks skips clearing and fills from the heightmap instead.
        if (data.origin != null && ground.length == data.heights.length) {
            System.arraycopy(ground, 0, data.heights, 0, ground.length);
            data.preparedGround = true;
        }
        return data;
    }

    /**
     * Writes the same fields load reads back, always stamping SearchVersion 7 so a later load
     * keeps Proposed.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (origin != null) tag.m_128356_("Origin", origin.m_121878_());
        tag.m_128379_("Ready", ready);
        tag.m_128405_("SearchVersion", 7);
        tag.m_128405_("Attempts", attempts);
        if (proposed != null) tag.m_128356_("Proposed", proposed.m_121878_());
        if (origin != null && preparedGround) tag.m_128385_("GroundHeights", heights);
        return tag;
    }

    /**
     * True only while a site is wanted and none is fixed, being scanned or failed; offerSite
     * accepts a candidate only then.
     */
    boolean needsSite() {
        return requested && !ready && !failed && origin == null && proposed == null;
    }

    boolean inspectingSite() {
        return proposed != null && origin == null && !failed;
    }

    /**
     * Takes a candidate corner and counts it in attempts, which reject leaves untouched, so log
     * lines keep numbering candidates across rejections.
     */
    boolean offerSite(int x, int z) {
        if (!needsSite()) return false;
        proposed = new BlockPos(x, 0, z);
        attempts++;
        m_77762_();
        return true;
    }

    void complete() {
        ready = true;
        m_77762_();
    }

    /**
     * Uses isAssignableFrom, so any block class extending one of these three counts, not just the
     * classes themselves.
     */
    static boolean vegetationType(Class<?> type) {
        return BushBlock.class.isAssignableFrom(type)
                || GrowingPlantBlock.class.isAssignableFrom(type)
                || LeavesBlock.class.isAssignableFrom(type);
    }

    /**
     * Any state for which m_155947_ holds is excluded up front; otherwise one match is enough: a
     * tag, a listed block, the class test, or the final clause of m_247087_ with an empty fluid
     * state.
     */
    static boolean vegetation(BlockState state) {
        return !state.m_155947_() && (state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(VegetationTag.VALUE)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_)
                || vegetationType(state.m_60734_().getClass())
                || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50191_)
                || state.m_204336_(BlockTags.f_278411_)
                || state.m_60713_(Blocks.f_50182_) || state.m_60713_(Blocks.f_50181_)
                || state.m_60713_(Blocks.f_50180_) || state.m_60713_(Blocks.f_50133_)
                || state.m_60713_(Blocks.f_50186_)
                || (state.m_247087_() && state.m_60819_().m_76178_())
        );
    }

    /**
     * Air passes outright. Other states must pass the same m_155947_ exclusion and then be
     * vegetation, Blocks.f_49990_, or m_247087_ with a fluid in FluidTags.f_13131_.
     */
    static boolean canPrepare(BlockState state) {
        return state.m_60795_() || (!state.m_155947_() && (vegetation(state)
                || state.m_60713_(Blocks.f_49990_)
                || (state.m_247087_() && state.m_60819_().m_205070_(FluidTags.f_13131_))));
    }

    /**
     * Only the one listed block id qualifies, and only when its saved tag has NaturallyGenerated
     * set and its update tag lacks Held.
     */
    static boolean naturalIdlePlant(String blockId, CompoundTag saved, CompoundTag update) {
        return blockId.equals("doomedmatu:grabber_plant")
                && saved.m_128471_("NaturallyGenerated") && !update.m_128441_("Held");
    }

    /**
     * Requires m_155947_ before looking up the block entity, then passes that entity's two tags to
     * naturalIdlePlant; a missing entity gives false.
     */
    private static boolean naturalPlant(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_155947_()) return false;
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        if (!id.equals("doomedmatu:grabber_plant")) return false;
        BlockEntity entity = level.m_7702_(pos);
        return entity != null && naturalIdlePlant(id, entity.m_187482_(), entity.m_5995_());
    }

    /**
     * Tests the plain state first, so the registry and block entity lookups run only for states it
     * refuses.
     */
    static boolean canPrepare(ServerLevel level, BlockPos pos, BlockState state) {
        return canPrepare(state) || naturalPlant(level, pos, state);
    }

    /**
     * Walks down from the MOTION_BLOCKING_NO_LEAVES height while the block just below can be
     * prepared, stopping at m_141937_. For example, a heightmap value of 70 over plants at 69 and
     * 68 and stone at 67 returns 68.
     */
    private static int groundHeight(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (y > level.m_141937_()
                && canPrepare(level, pos.m_122178_(x, y - 1, z), level.m_8055_(pos))) {
            y--;
        }
        return y;
    }

    /**
     * Offsets from origin; TowerNpc also places its mob at y + 6, and its x 23.5 and z 14.5 fall
     * inside the gathering box.
     */
    Vec3 spawn() {
        return new Vec3(origin.m_123341_() + 40.5, origin.m_123342_() + 6, origin.m_123343_() + 12.5);
    }

    AABB gathering() {
        return new AABB(20, 6, 9, 53, 13, 18).m_82338_(origin);
    }

    /**
     * Covers the full footprint and 128 blocks above and below the platform, the same 128 that
     * chooseTick checks against the build limit.
     */
    AABB bounds() {
        return new AABB(0, -128, 0, 81, 128, 97).m_82338_(origin);
    }

    /**
     * Removes the search ticket from every held chunk and empties the set; in this file only
     * reject calls it.
     */
    void releaseSearch(ServerLevel level) {
        for (ChunkPos chunk : heldChunks) {
            level.m_7726_().m_8438_(SEARCH_TICKET, chunk, 0, chunk.m_45588_());
        }
        heldChunks.clear();
    }

    /**
     * Drops the candidate and resets all scan state, so needsSite turns true again for a fresh
     * offer; attempts stays, and old values in heights are overwritten once cursor restarts at 0.
     */
    private void reject(ServerLevel level, String reason, BlockPos pos) {
        LOG.info("Tower entrance shared-resolver candidate {} rejected at {}: {}; chunkLoads={}, heldChunks={}",
                attempts, pos, reason, chunkLoads, heldChunks.size());
        releaseSearch(level);
        chunkLoads = 0;
        proposed = null;
        cursor = 0;
        probe = 0;
        checkedClaims = false;
        minimum = Integer.MAX_VALUE;
        maximum = Integer.MIN_VALUE;
        m_77762_();
    }

    void chooseTick(MinecraftServer server) {
        // Does nothing unless a candidate is being inspected for a requested, unfinished entrance.
        if (!requested || ready || origin != null || failed || proposed == null) return;

        // Limits each call to four milliseconds of scanning, on top of the 512-column cap below.
        long deadline = System.nanoTime() + 4_000_000L;
        ServerLevel level = server.m_129783_();
        BlockPos base = proposed;
        // Re-adds the ticket on every held chunk on each call, keeping those chunks loaded while
        // the scan spreads over ticks.
        for (ChunkPos chunk : heldChunks) {
            level.m_7726_().m_8387_(SEARCH_TICKET, chunk, 0, chunk.m_45588_());
        }
        // Border and claim tests run once per candidate, on two opposite corners and on the whole
        // 81 by 97 area.
        if (!checkedClaims) {
            if (!level.m_6857_().m_61937_(base)
                    || !level.m_6857_().m_61937_(base.m_7918_(80, 0, 96))) {
                reject(level, "world border", base);
                return;
            }
            if (TowerTestClaims.conflicts(server, level.m_46472_().m_135782_(), base, 81, 97)) {
                reject(level, "foreign claim", base);
                return;
            }
            checkedClaims = true;
        }
        // sample probe columns first, then every column of the footprint
        for (int inspected = 0; cursor < heights.length
                && inspected++ < 512 && System.nanoTime() < deadline; ) {
            // A candidate that fails at any of the 25 probe columns is rejected before the
            // row-by-row sweep starts.
            boolean probing = probe < PROBES.size();
            int x = base.m_123341_() + (probing ? PROBES.get(probe).x() : cursor % 81);
            int z = base.m_123343_() + (probing ? PROBES.get(probe).z() : cursor / 81);
            ChunkPos chunkPos = new ChunkPos(x >> 4, z >> 4);
            // A chunk gets its ticket the first time a column inside it is read.
            if (heldChunks.add(chunkPos)) {
                level.m_7726_().m_8387_(SEARCH_TICKET, chunkPos, 0, chunkPos.m_45588_());
            }
            // An unloaded chunk is requested and the call ends without advancing probe or cursor,
            // so the next tick reads the same column again.
            if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) {
                chunkLoads++;
                level.m_6325_(x >> 4, z >> 4);
                return;
            }
            LevelChunk chunk = level.m_6325_(x >> 4, z >> 4);
            // Any chunk with a non-zero m_6319_ value ends the candidate.
            if (chunk.m_6319_() > 0L) {
                reject(level, "previously inhabited chunk", new BlockPos(x, 0, z));
                return;
            }
            int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            // The biome is read at the world-surface height, and the column is refused if that
            // biome is in BiomeTags.f_207603_.
            if (level.m_204166_(new BlockPos(x, top, z)).m_203656_(BiomeTags.f_207603_)) {
                reject(level, "ocean biome", new BlockPos(x, top, z));
                return;
            }
            // Every block between the ground height and the world surface must be preparable; the
            // first one that is not rejects the candidate and is named in the log.
            int y = groundHeight(level, x, z);
            BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
            for (int clearY = y; clearY < top; clearY++) {
                BlockState above = level.m_8055_(check.m_122178_(x, clearY, z));
                if (!canPrepare(level, check, above)) {
                    reject(level, "construction above terrain "
                            + BuiltInRegistries.f_256975_.m_7981_(above.m_60734_()),
                            check.m_7949_());
                    return;
                }
            }
            // Probe heights only widen minimum and maximum; sweep heights go into heights at
            // cursor, where x is cursor % 81 and z is cursor / 81.
            if (probing) probe++;
            else heights[cursor++] = y;
            minimum = Math.min(minimum, y);
            maximum = Math.max(maximum, y);
        }
        // All 7857 columns passed; sorting a clone leaves heights in column order for blocks.
        if (cursor == heights.length) {
            int[] ordered = heights.clone();
            Arrays.sort(ordered);
            // platform sits at the two-thirds percentile of the ground heights
            int platformY = ordered[ordered.length * 2 / 3];
            // The index 7857 * 2 / 3 = 5238 picks the 5239th lowest height; the site is refused
            // when that height plus 128 reaches m_151558_, the top of bounds.
            if (platformY + 128 >= level.m_151558_()) {
                reject(level, "build height", base);
                return;
            }
            // origin keeps the candidate's x and z with the platform height as y; from then on
            // chooseTick returns early and needsSite stays false.
            origin = new BlockPos(base.m_123341_(), platformY, base.m_123343_());
            preparedGround = true;
            m_77762_();
            LOG.info("Tower entrance site selected at {} (shared-resolver candidate {}); "
                            + "all {} terrain columns verified, chunkLoads={}, heldChunks={}",
                    origin, attempts, heights.length, chunkLoads, heldChunks.size());
        }
    }

    /**
     * Builds placements in three passes: clearing above the ground, filling below the platform,
     * then the layout from TowerTestLayout. origin must already be set.
     */
    List<TowerTestLayout.Placed> blocks(ServerLevel level) throws Exception {
        List<TowerTestLayout.Placed> result = new ArrayList<>();
        // Clearing runs only with stored heights; in each column it starts at the lower of ground
        // and platform height and goes up to the world surface.
        if (preparedGround) for (int x = 0; x <= 80; x++)
            for (int z = 0; z <= 96; z++) {
                int worldX = origin.m_123341_() + x, worldZ = origin.m_123343_() + z;
                int surface = heights[z * 81 + x];
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);
                for (int y = Math.min(surface, origin.m_123342_()); y < top; y++) {
                    BlockPos p = new BlockPos(worldX, y, worldZ);
                    BlockState state = level.m_8055_(p);
                    // At or above the platform, every state failing m_60795_ is replaced. Below
                    // it, only vegetation and the natural plant are, so terrain between ground and
                    // platform stays.
                    if (!state.m_60795_() && (
                                y >= origin.m_123342_()
                                || vegetation(state) || naturalPlant(level, p, state)))
                        result.add(new TowerTestLayout.Placed(p,
                                Blocks.f_50016_.m_49966_(),
                                null));
                }
            }
        // Filling covers x 4 to 76 and z 0 to 91 of the footprint, from the ground height up to
        // one block below the platform.
        for (int x = 4; x <= 76; x++)
            for (int z = 0; z <= 91; z++) {
                // Without stored heights, the heightmap gives the start and only positions passing
                // m_60795_ are filled, so existing blocks stay in place.
                int surface = preparedGround ? heights[z * 81 + x] : level.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        origin.m_123341_() + x, origin.m_123343_() + z);
                for (int y = surface; y < origin.m_123342_(); y++) {
                    BlockPos p = new BlockPos(origin.m_123341_() + x, y, origin.m_123343_() + z);
                    if (preparedGround || level.m_8055_(p).m_60795_())
                        result.add(new TowerTestLayout.Placed(p,
                                Blocks.f_50222_.m_49966_(), null));
                }
            }
        result.addAll(TowerTestLayout.load(level, origin, 0));
        // Grouped by chunk x, then chunk z, then rising y. List.sort is stable, so at one position
        // a clearing entry stays ahead of the fill and layout entries added after it.
        result.sort(Comparator
                .comparingInt((TowerTestLayout.Placed p) -> p.pos().m_123341_() >> 4)
                .thenComparingInt(p -> p.pos().m_123343_() >> 4)
                .thenComparingInt(p -> p.pos().m_123342_()));
        return result;
    }

}
