/*
 * Builds a fixed nine-section platform into the world a slice at a time across server ticks, and
 * keeps its progress in NemesisPlatformPlacementSavedData so work resumes after a restart. The
 * static methods read or change that saved state, and onServerTick dispatches on its phase string.
 * In the scanning phase each section's marker block is checked. In the chunks phase the area
 * around the current section is force-loaded. In the placing phase the section's template blocks
 * are written in a fixed order within block and time limits, and the finalizing phase makes a
 * second pass over the same blocks before the marker is checked. The sorted template blocks are
 * cached in the singleton's fields and dropped whenever a section completes, restarts or pauses
 * for a retry.
 */
package net.dorvavan.ffbox.common.nemesis;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Only the prepared-block cache lives on the instance; all durable progress sits in saved data, so
 * ensurePrepared can rebuild the cache from the saved section index at any time.
 */
public final class NemesisPlatformPlacementManager {

    /**
     * The static commands reach the per-instance cache through this object.
     */
    public static final NemesisPlatformPlacementManager INSTANCE = new NemesisPlatformPlacementManager();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Upper bound on blocks handled per tick in both the placing and finalizing passes; the time
     * budget may stop a pass sooner.
     */
    private static final int BLOCKS_PER_TICK = 4_000;

    /**
     * Chunk keys processed per tick in the chunks phase, so a 36-key section takes 18 ticks.
     */
    private static final int CHUNKS_PER_TICK = 2;

    /**
     * Five milliseconds of wall time per tick for a block pass; withinBudget still lets the first
     * block through.
     */
    private static final long TICK_BUDGET_NANOS = 5_000_000L;

    /**
     * Ticks waited after a failure before the current section restarts; at 20 ticks per second
     * this is about five seconds.
     */
    private static final int RETRY_DELAY_TICKS = 100;

    /**
     * Resolved once when the class loads; if findTemplateListField throws, class initialisation
     * fails and the manager cannot be used.
     */
    private static final Field TEMPLATE_PALETTES_FIELD = findTemplateListField(
            "palettes",
            "f_74482_"
    );

    /**
     * A 3 by 3 grid stepping 64 blocks in x and z from the canonical anchor. Each entry gives the
     * section number, its offset, a marker position relative to the section origin and the block
     * id expected there. A section counts as built once its marker holds that block.
     */
    private static final List<Segment> SEGMENTS = List.of(
            segment(1, 0, 0, 57, 76, 30, "crusty_chunks:steel_plating"),
            segment(2, 64, 0, 32, 79, 32, "davebuildingmod:white_steel_plating"),
            segment(3, 128, 0, 11, 76, 30, "crusty_chunks:steel_plating"),
            segment(4, 0, 64, 24, 101, 34, "crusty_chunks:steel_plating"),
            segment(5, 64, 64, 31, 94, 32, "crusty_chunks:steel_plating"),
            segment(6, 128, 64, 44, 101, 34, "crusty_chunks:steel_plating"),
            segment(7, 0, 128, 32, 81, 10, "crusty_chunks:steel_plating"),
            segment(8, 64, 128, 32, 80, 32, "crusty_chunks:steel_plating"),
            segment(9, 128, 128, 32, 78, 10, "davebuildingmod:white_steel_plating")
    );

    /**
     * Zero-based index of the section whose blocks are cached, or -1 when nothing is cached;
     * placeBlock also mixes it into the loot seed.
     */
    private int preparedSegment = -1;

    /**
     * Processed and sorted template blocks for preparedSegment; an empty list means nothing is
     * prepared.
     */
    private List<StructureTemplate.StructureBlockInfo> preparedBlocks = Collections.emptyList();

    /**
     * placeBlock reads this for every block, so it is set together with preparedBlocks in prepare
     * and cleared with it in clearPrepared.
     */
    private StructurePlaceSettings placeSettings;

    private NemesisPlatformPlacementManager() {
    }

    /**
     * Copies older done, running and layout flags into saved data exactly once, returning false if
     * that already happened. An all-zero anchor counts as no anchor. A different non-zero anchor
     * is only logged, and the flags are still imported against the canonical platform.
     */
    public static boolean importLegacyPlacementState(
            MinecraftServer server,
            boolean done,
            boolean running,
            boolean layoutComplete,
            int anchorX,
            int anchorY,
            int anchorZ
    ) {
        NemesisPlatformPlacementSavedData data = data(server);
        if (data.legacyImported()) {
            return false;
        }
        BlockPos canonical = NemesisPlatformDefinition.CANONICAL.anchor();
        boolean hasLegacyAnchor = anchorX != 0 || anchorY != 0 || anchorZ != 0;
        if (hasLegacyAnchor
                && (anchorX != canonical.m_123341_()
                    || anchorY != canonical.m_123342_()
                    || anchorZ != canonical.m_123343_())) {
            LOGGER.warn(
                    "Ignoring non-canonical legacy Nemesis anchor {},{},{}; canonical platform remains {},{},{}",
                    anchorX,
                    anchorY,
                    anchorZ,
                    canonical.m_123341_(),
                    canonical.m_123342_(),
                    canonical.m_123343_()
            );
        }
        data.importLegacy(done, running, layoutComplete);
        return true;
    }

    /**
     * Returns 0 when every section is complete, otherwise 1. A scan starts only when nothing is
     * running, so a second call leaves a run in progress as it is.
     */
    public static int start(MinecraftServer server) {
        NemesisPlatformPlacementSavedData data = data(server);
        if (data.complete()) {
            return 0;
        }
        if (!data.running()) {
            data.startScan();
        }
        return 1;
    }

    /**
     * Unforces the chunks while saved data still lists them, then resets the saved state and drops
     * the cache; always returns 1.
     */
    public static int reset(MinecraftServer server) {
        INSTANCE.releaseOwnedChunks(server, data(server));
        data(server).resetState();
        INSTANCE.clearPrepared();
        return 1;
    }

    /**
     * Takes a one-based section number from 1 to 9 and returns 0 for anything else. The section is
     * marked incomplete and made current, and the cache is dropped so the template is read again.
     * Forced chunks are not released here.
     */
    public static int restartSegment(MinecraftServer server, int oneBasedSegment) {
        if (oneBasedSegment < 1 || oneBasedSegment > SEGMENTS.size()) {
            return 0;
        }
        NemesisPlatformPlacementSavedData data = data(server);
        data.clearSegment(oneBasedSegment - 1);
        data.beginSegment(oneBasedSegment - 1);
        INSTANCE.clearPrepared();
        return 1;
    }

    public static boolean isRunning(MinecraftServer server) {
        return data(server).running();
    }

    public static boolean isDone(MinecraftServer server) {
        return data(server).complete();
    }

    /**
     * Saved data stores a zero-based index; this reports it one-based.
     */
    public static int currentSegment(MinecraftServer server) {
        return data(server).currentSegment() + 1;
    }

    public static int completedSegments(MinecraftServer server) {
        return data(server).completedCount();
    }

    public static String phase(MinecraftServer server) {
        return data(server).phase();
    }

    public static String lastError(MinecraftServer server) {
        return data(server).lastError();
    }

    /**
     * Does work only at the END phase and only while saved data says running. A missing dimension
     * starts a retry delay. While a delay is counting down no phase runs, and when tickRetryDelay
     * returns true the current section is begun again.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        NemesisPlatformPlacementSavedData data = data(server);
        if (!data.running()) {
            return;
        }
        ServerLevel level = server.m_129880_(NemesisPlatformDefinition.CANONICAL.dimension());
        if (level == null) {
            waitAndRetry(data, "dimension unavailable");
            return;
        }
        if (data.retryDelay() > 0) {
            if (data.tickRetryDelay()) {
                data.beginSegment(data.currentSegment());
            }
            return;
        }

        // Any phase string not listed here starts a fresh scan.
        switch (data.phase()) {
            case "scanning" -> tickScan(level, data);
            case "chunks" -> tickChunks(level, data);
            case "placing" -> tickPlacing(level, data);
            case "finalizing" -> tickFinalizing(level, data);
            // Each tick in this phase counts the delay down, and the section restarts when
            // tickRetryDelay returns true.
            case "retry" -> {
                if (data.tickRetryDelay()) {
                    data.beginSegment(data.currentSegment());
                }
            }
            default -> data.startScan();
        }
    }

    /**
     * Checks one marker per tick, with the saved cursor 0 to 8 naming the section, and marks
     * matching sections complete. Past the last section, a platform recorded as destroyed is
     * marked fully complete and finished without any building. Otherwise a missing core block
     * clears zero-based section 4, the grid centre, so it is built again. For example, all nine
     * markers present but no core gives firstMissing 4 and beginSegment(4), while all markers plus
     * the core finishes at once.
     */
    private void tickScan(ServerLevel level, NemesisPlatformPlacementSavedData data) {
        int index = data.cursor();
        if (index < SEGMENTS.size()) {
            Segment segment = SEGMENTS.get(index);
            BlockPos marker = segment.markerPosition();
            // Requests the chunk at the marker's chunk coordinates before the block there is read.
            level.m_6325_(
                    SectionPos.m_123171_(marker.m_123341_()),
                    SectionPos.m_123171_(marker.m_123343_())
            );
            if (matches(level, marker, segment.markerBlock())) {
                data.markSegmentComplete(index);
            }
            data.setCursor(index + 1);
            return;
        }

        if (NemesisStateAuthority.isPlatformDestroyed(level.m_7654_())) {
            for (int i = 0; i < SEGMENTS.size(); i++) {
                data.markSegmentComplete(i);
            }
            data.markExistingImported();
            data.finish();
            LOGGER.info("Imported destroyed Nemesis platform state without rebuilding it");
            return;
        }

        BlockPos core = NemesisPlatformDefinition.CANONICAL.corePosition();
        level.m_6325_(
                SectionPos.m_123171_(core.m_123341_()),
                SectionPos.m_123171_(core.m_123343_())
        );
        boolean corePresent = matches(level, core, NemesisPlatformDefinition.CANONICAL.coreBlock());
        if (!corePresent) {
            data.clearSegment(4);
        }
        int missing = firstMissing(data);
        if (missing < 0 && corePresent) {
            data.markExistingImported();
            data.finish();
            LOGGER.info("Imported existing complete Nemesis platform at the canonical anchor");
            return;
        }
        data.beginSegment(Math.max(0, missing));
    }

    /**
     * Re-checks the marker first, so an already-built section completes without placing. Chunks
     * are then handled from the saved chunk cursor, CHUNKS_PER_TICK at a time. After the last one
     * the template is prepared and the phase becomes placing with the block cursor unchanged, or
     * the section pauses for a retry.
     */
    private void tickChunks(ServerLevel level, NemesisPlatformPlacementSavedData data) {
        Segment segment = SEGMENTS.get(data.currentSegment());
        if (matches(level, segment.markerPosition(), segment.markerBlock())) {
            completeSegment(level.m_7654_(), data, segment);
            return;
        }

        List<Long> chunks = segmentChunks(segment);
        int cursor = data.chunkCursor();
        int processed = 0;
        while (cursor < chunks.size() && processed < CHUNKS_PER_TICK) {
            long key = chunks.get(cursor);
            int chunkX = ChunkPos.m_45592_(key);
            int chunkZ = ChunkPos.m_45602_(key);
            // Chunks already in the forced set are neither forced nor recorded, so
            // releaseOwnedChunks only unforces chunks that this code forced.
            if (!level.m_8902_().contains(key)) {
                level.m_8602_(chunkX, chunkZ, true);
                addOwnedChunk(data, key);
            }
            level.m_6325_(chunkX, chunkZ);
            cursor++;
            processed++;
        }
        data.setChunkCursor(cursor);
        if (cursor >= chunks.size()) {
            if (prepare(level, data.currentSegment())) {
                data.setPhaseAndCursor("placing", data.cursor());
            } else {
                waitAndRetry(data, "missing or empty template " + segment.template());
            }
        }
    }

    /**
     * ensurePrepared rebuilds the cache when it is missing, for example after a restart. The
     * cursor is clamped to the list size so a stale saved value cannot index past the end. The
     * cursor is saved every tick, and prepare's fixed sort keeps it pointing at the same block.
     * With 10,000 blocks and no time limit reached, the ticks handle 4,000, 4,000 and 2,000
     * blocks, then the phase moves to finalizing with the cursor at 0.
     */
    private void tickPlacing(ServerLevel level, NemesisPlatformPlacementSavedData data) {
        if (!ensurePrepared(level, data.currentSegment(), data)) {
            return;
        }
        int cursor = Math.min(data.cursor(), preparedBlocks.size());
        int processed = 0;
        long started = System.nanoTime();
        while (cursor < preparedBlocks.size()
                && processed < BLOCKS_PER_TICK
                && withinBudget(started, processed)) {
            placeBlock(level, preparedBlocks.get(cursor));
            cursor++;
            processed++;
        }
        data.setCursor(cursor);
        if (cursor >= preparedBlocks.size()) {
            data.setPhaseAndCursor("finalizing", 0);
        }
    }

    /**
     * Walks the same ordered list again once every block has been written, with the same clamping,
     * count limit and time limit as placing. Only after the whole list is done is the marker
     * checked; a missing marker drops the cache and pauses the section for a retry.
     */
    private void tickFinalizing(ServerLevel level, NemesisPlatformPlacementSavedData data) {
        if (!ensurePrepared(level, data.currentSegment(), data)) {
            return;
        }
        int cursor = Math.min(data.cursor(), preparedBlocks.size());
        int processed = 0;
        long started = System.nanoTime();
        while (cursor < preparedBlocks.size()
                && processed < BLOCKS_PER_TICK
                && withinBudget(started, processed)) {
            finalizeBlock(level, preparedBlocks.get(cursor));
            cursor++;
            processed++;
        }
        data.setCursor(cursor);
        if (cursor < preparedBlocks.size()) {
            return;
        }

        Segment segment = SEGMENTS.get(data.currentSegment());
        if (!matches(level, segment.markerPosition(), segment.markerBlock())) {
            clearPrepared();
            waitAndRetry(data, "section " + segment.index() + " marker was not placed");
            return;
        }
        completeSegment(level.m_7654_(), data, segment);
    }

    /**
     * Section numbers are one-based, so index minus one is marked complete. The next section is
     * the lowest incomplete one, not simply the one after. For example, finishing section 3 with 1
     * and 2 done begins index 3, section 4. With all sections done the core block decides the
     * outcome: if the core is absent, or the dimension is unavailable, section 5 is cleared and
     * built again instead of finishing.
     */
    private void completeSegment(
            MinecraftServer server,
            NemesisPlatformPlacementSavedData data,
            Segment segment
    ) {
        data.markSegmentComplete(segment.index() - 1);
        releaseOwnedChunks(server, data);
        clearPrepared();
        int missing = firstMissing(data);
        if (missing >= 0) {
            data.beginSegment(missing);
            LOGGER.info(
                    "Nemesis platform section {}/{} complete",
                    segment.index(),
                    SEGMENTS.size()
            );
            return;
        }

        ServerLevel level = server.m_129880_(NemesisPlatformDefinition.CANONICAL.dimension());
        if (level != null
                && matches(
                        level,
                        NemesisPlatformDefinition.CANONICAL.corePosition(),
                        NemesisPlatformDefinition.CANONICAL.coreBlock()
                )) {
            data.finish();
            LOGGER.info("Nemesis platform placement complete at the canonical anchor");
        } else {
            data.clearSegment(4);
            data.beginSegment(4);
        }
    }

    /**
     * A cache hit needs both the same section and a non-empty list. When preparing fails, a retry
     * is scheduled and false tells the caller to skip this tick.
     */
    private boolean ensurePrepared(
            ServerLevel level,
            int segment,
            NemesisPlatformPlacementSavedData data
    ) {
        if (preparedSegment == segment && !preparedBlocks.isEmpty()) {
            return true;
        }
        if (prepare(level, segment)) {
            return true;
        }
        waitAndRetry(data, "missing or empty template " + SEGMENTS.get(segment).template());
        return false;
    }

    /**
     * Returns false when the template id is unknown, when reflection yields no palettes, or when
     * processing leaves no blocks. Blocks are sorted by chunk x, then chunk z, then y, x and z, so
     * each chunk column is written together from the bottom up. The same template always gives the
     * same order, which keeps saved cursors valid when the cache is rebuilt.
     */
    private boolean prepare(ServerLevel level, int segmentIndex) {
        Segment segment = SEGMENTS.get(segmentIndex);
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(segment.template());
        if (template.isEmpty()) {
            return false;
        }
        StructureTemplate structure = template.get();
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74392_(true)
                .m_163782_(false)
                .m_74402_(false)
                .m_74383_(BlockIgnoreProcessor.f_74048_);
        BlockPos origin = segment.origin();

        List<StructureTemplate.Palette> palettes = getTemplatePalettes(structure);
        if (palettes.isEmpty()) {
            return false;
        }
        List<StructureTemplate.StructureBlockInfo> raw = settings
                .m_74387_(palettes, origin)
                .m_74652_();

        List<StructureTemplate.StructureBlockInfo> processed =
                StructureTemplate.processBlockInfos(level, origin, origin, settings, raw, structure);
        if (processed == null || processed.isEmpty()) {
            return false;
        }

        // The list returned by processBlockInfos is copied into a new ArrayList and sorted there,
        // so it is not changed.
        ArrayList<StructureTemplate.StructureBlockInfo> ordered = new ArrayList<>(processed);
        ordered.sort(
                Comparator.comparingInt((StructureTemplate.StructureBlockInfo info) ->
                                SectionPos.m_123171_(info.f_74675_().m_123341_()))
                        .thenComparingInt(info -> SectionPos.m_123171_(info.f_74675_().m_123343_()))
                        .thenComparingInt(info -> info.f_74675_().m_123342_())
                        .thenComparingInt(info -> info.f_74675_().m_123341_())
                        .thenComparingInt(info -> info.f_74675_().m_123343_())
        );

        preparedSegment = segmentIndex;
        preparedBlocks = ordered;
        placeSettings = settings;
        LOGGER.info(
                "Prepared Nemesis section {} with {} non-air blocks",
                segment.index(),
                ordered.size()
        );
        return true;
    }

    /**
     * Each template state is passed through two placeSettings values. For a block with NBT, the
     * block entity at the position is cleared and another block is written before the template
     * state. The NBT is then copied onto the new block entity with x, y and z set to the world
     * position. Containers of the randomizable kind get a LootTableSeed that XORs level.m_7328_(),
     * the packed position and the section index.
     */
    private void placeBlock(ServerLevel level, StructureTemplate.StructureBlockInfo info) {
        BlockPos pos = info.f_74675_();
        BlockState state = info.f_74676_()
                .m_60715_(placeSettings.m_74401_())
                .m_60717_(placeSettings.m_74404_());

        if (info.f_74677_() != null) {
            Clearable.m_18908_(level.m_7702_(pos));
            level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 20);
        }

        // Stops when the write reports failure or there is no NBT to apply.
        if (!level.m_7731_(pos, state, 2) || info.f_74677_() == null) {
            return;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return;
        }
        CompoundTag tag = info.f_74677_().m_6426_();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        if (blockEntity instanceof RandomizableContainerBlockEntity) {
            tag.m_128356_(
                    "LootTableSeed",
                    level.m_7328_() ^ pos.m_121878_() ^ preparedSegment
            );
        }
        blockEntity.m_142466_(tag);
        blockEntity.m_6596_();
    }

    /**
     * Reads the block now in the world, recomputes it through Block.m_49931_, writes it back only
     * if a different state results, then passes the block to level.m_6289_ and calls m_6596_ on
     * any block entity.
     */
    private void finalizeBlock(ServerLevel level, StructureTemplate.StructureBlockInfo info) {
        BlockPos pos = info.f_74675_();
        BlockState current = level.m_8055_(pos);
        BlockState updated = Block.m_49931_(current, level, pos);
        if (current != updated) {
            level.m_7731_(
                    pos,
                    updated,
                    18
            );
        }
        level.m_6289_(pos, updated.m_60734_());
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity != null) {
            blockEntity.m_6596_();
        }
    }

    /**
     * Drops the cache, stores the error with a RETRY_DELAY_TICKS delay and logs it; onServerTick
     * begins the current section again once the delay ends.
     */
    private void waitAndRetry(
            NemesisPlatformPlacementSavedData data,
            String error
    ) {
        clearPrepared();
        data.retry(error, RETRY_DELAY_TICKS);
        LOGGER.warn("Nemesis platform placement paused: {}", error);
    }

    /**
     * If the dimension is unavailable, returns before clearing, so the recorded chunks stay listed
     * for a later release.
     */
    private void releaseOwnedChunks(
            MinecraftServer server,
            NemesisPlatformPlacementSavedData data
    ) {
        ServerLevel level = server.m_129880_(NemesisPlatformDefinition.CANONICAL.dimension());
        if (level == null) {
            return;
        }
        for (long key : data.ownedForcedChunks()) {
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false);
        }
        data.setOwnedForcedChunks(new long[0]);
    }

    /**
     * Called on every pause, completion and restart, so the next phase that needs blocks must
     * prepare them again.
     */
    private void clearPrepared() {
        preparedSegment = -1;
        preparedBlocks = Collections.emptyList();
        placeSettings = null;
    }

    /**
     * Duplicate keys are ignored; otherwise the array grows by one entry for each new chunk.
     */
    private static void addOwnedChunk(
            NemesisPlatformPlacementSavedData data,
            long key
    ) {
        long[] existing = data.ownedForcedChunks();
        for (long value : existing) {
            if (value == key) {
                return;
            }
        }
        long[] expanded = Arrays.copyOf(existing, existing.length + 1);
        expanded[existing.length] = key;
        data.setOwnedForcedChunks(expanded);
    }

    /**
     * Covers 64 blocks of x and the section's depth in z, plus one chunk of margin on each side.
     * With a chunk-aligned origin and depth 64, x and z each span six chunks, giving 36 keys. The
     * insertion-ordered set removes duplicates and keeps an x-major order that is the same on
     * every call, so the saved chunk cursor names the same key after a restart.
     */
    private static List<Long> segmentChunks(Segment segment) {
        int minChunkX = SectionPos.m_123171_(segment.origin().m_123341_()) - 1;
        int minChunkZ = SectionPos.m_123171_(segment.origin().m_123343_()) - 1;
        int maxChunkX = SectionPos.m_123171_(segment.origin().m_123341_() + 63) + 1;
        int maxChunkZ = SectionPos.m_123171_(segment.origin().m_123343_() + segment.depth() - 1) + 1;
        Set<Long> keys = new LinkedHashSet<>();
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                keys.add(ChunkPos.m_45589_(x, z));
            }
        }
        return List.copyOf(keys);
    }

    /**
     * Returns the lowest zero-based incomplete section, or -1 when all nine are complete.
     */
    private static int firstMissing(NemesisPlatformPlacementSavedData data) {
        for (int i = 0; i < SEGMENTS.size(); i++) {
            if (!data.segmentComplete(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares registry ids, so only a block whose id equals the expected one counts as a match.
     */
    private static boolean matches(
            ServerLevel level,
            BlockPos pos,
            ResourceLocation expected
    ) {
        ResourceLocation actual = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
        return expected.equals(actual);
    }

    /**
     * The first block of a pass is always allowed, so each tick makes progress whatever the clock
     * says.
     */
    private static boolean withinBudget(long started, int processed) {
        return processed == 0
                || (System.nanoTime() - started) < TICK_BUDGET_NANOS;
    }

    /**
     * Template ids follow the section number, so section 4 reads ffbox:nemesis_native4. Sections 7
     * to 9 are 70 deep, and all the others are 64.
     */
    private static Segment segment(
            int index,
            int dx,
            int dz,
            int markerX,
            int markerY,
            int markerZ,
            String markerBlock
    ) {
        return new Segment(
                index,
                new ResourceLocation("ffbox", "nemesis_native" + index),
                dx,
                dz,
                new BlockPos(markerX, markerY, markerZ),
                new ResourceLocation(markerBlock),
                index >= 7 ? 70 : 64
        );
    }

    /**
     * Rejects a null server with IllegalArgumentException rather than passing it to the saved-data
     * lookup.
     */
    private static NemesisPlatformPlacementSavedData data(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server cannot be null");
        }
        return NemesisPlatformPlacementSavedData.get(server);
    }

    /**
     * Tries the given names in order and makes the first field found accessible; throws when no
     * field matches and no List-typed field exists.
     */
    private static Field findTemplateListField(String... names) {
        for (String name : names) {
            try {
                Field field = StructureTemplate.class.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Fall back to the first List-typed field when neither known name exists.
        for (Field field : StructureTemplate.class.getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalStateException("Unable to find StructureTemplate palette field");
    }

    /**
     * An access failure gives an empty list, which prepare treats as an unusable template.
     */
    @SuppressWarnings("unchecked")
    private static List<StructureTemplate.Palette> getTemplatePalettes(StructureTemplate template) {
        try {
            return (List<StructureTemplate.Palette>) TEMPLATE_PALETTES_FIELD.get(template);
        } catch (IllegalAccessException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * The origin is the canonical anchor moved by dx and dz at the anchor's height, and the marker
     * is the origin moved by markerOffset. For section 2 that is the anchor plus 64 in x, and the
     * marker sits at the anchor plus 96, 79 and 32.
     */
    private record Segment(
            int index,
            ResourceLocation template,
            int dx,
            int dz,
            BlockPos markerOffset,
            ResourceLocation markerBlock,
            int depth
    ) {
        BlockPos origin() {
            return NemesisPlatformDefinition.CANONICAL.anchor().m_7918_(dx, 0, dz);
        }

        BlockPos markerPosition() {
            return origin().m_121955_(markerOffset);
        }
    }
}
