/*
 * Places oil reservoirs and volcanic lava columns into newly generated overworld chunks, and
 * answers pump queries about those reservoirs. A chunk load queues each new chunk in a
 * deduplicated first-in, first-out queue. The end of each server tick drains that queue at a
 * limited rate, first filling lava in volcanic biome columns and then carving oil spheres and
 * surface pillars. Reservoir positions are never stored: they are recomputed from the world seed
 * through mix, so worldgen and findPumpReservoir always agree, while depletion lives in
 * OilReservoirSavedData. Chunks reported as Valkyrien Skies shipyard chunks are never queued, and
 * their crude oil is cleared on load.
 */
package net.dorvavan.frontierworks.common.world;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dorvavan.frontierworks.common.blockentity.OilPumpBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members, and the private constructor blocks instances. The two queue
 * collections below are shared static state with no locking.
 */
public final class FrontierOilWorld {
    private static final ResourceLocation VOLCANIC_CRATER = new ResourceLocation("terralith", "volcanic_crater");
    private static final ResourceLocation VOLCANIC_PEAKS = new ResourceLocation("terralith", "volcanic_peaks");
    private static final ResourceLocation THERMAL_CRUDE_OIL = new ResourceLocation("thermal", "crude_oil");
    private static final ResourceLocation CRUSTY_CRUDE_OIL = new ResourceLocation("crusty_chunks", "crude_oil");
    private static final ResourceLocation COSMOS_CRUDE_OIL = new ResourceLocation("cosmos", "crude_oil");

    /**
     * The world is split into square cells of this many blocks, and each cell holds at most one
     * normal reservoir.
     */
    private static final int OIL_CELL_SIZE = 512;
    /**
     * A cell gets a reservoir when its hash modulo 100 is below this value, so about 28 in 100
     * cells have one.
     */
    private static final int NORMAL_RESERVOIR_CHANCE_PERCENT = 28;
    private static final int NORMAL_RESERVOIR_RADIUS_MIN = 22;
    /**
     * Radius is MIN plus a hash value modulo RANGE, giving 22 to 30 blocks.
     */
    private static final int NORMAL_RESERVOIR_RADIUS_RANGE = 9;
    private static final int NORMAL_RESERVOIR_CAPACITY_MB = 60_000_000;

    private static final int BIG_RESERVOIR_RADIUS = 78;
    /**
     * The single big reservoir sits 5,500 to 11,999 blocks from the origin (MIN plus a value
     * modulo RANGE).
     */
    private static final int BIG_RESERVOIR_MIN_DISTANCE = 5_500;
    private static final int BIG_RESERVOIR_DISTANCE_RANGE = 6_500;

    private static final int RESERVOIR_Y = -48;
    private static final int OIL_SURFACE_STICKOUT = 20;
    private static final int PUMP_RATE_MB_PER_SECOND = 30;
    private static final int FREE_PUMPS_PER_CHUNK = 3;
    /**
     * Share of the pump rate kept when a reservoir is empty, so output never reaches zero.
     */
    private static final double DRY_FLOOR = 0.05D;
    private static final boolean PLACE_VOLCANIC_LAVA_COLUMNS = true;
    private static final boolean PLACE_PHYSICAL_OIL_SPRINGS = true;
    /**
     * Upper bound on chunks decorated per server tick, spreading block placement over time.
     */
    private static final int WORLDGEN_CHUNKS_PER_TICK = 1;

    /**
     * Chunks waiting for deferred decoration, in arrival order. QUEUED_WORLDGEN_CHUNKS holds their
     * packed long keys so one chunk cannot be queued twice; the two must be updated together.
     */
    private static final Deque<ChunkPos> PENDING_WORLDGEN_CHUNKS = new ArrayDeque<>();
    private static final Set<Long> QUEUED_WORLDGEN_CHUNKS = new HashSet<>();
    /**
     * Both fields are volatile so the double-checked locking in resolveVsShipyardLookup publishes
     * the handle before the attempted flag.
     */
    private static volatile boolean vsShipyardLookupAttempted;
    private static volatile MethodHandle vsShipyardLookup;

    private FrontierOilWorld() {
    }

    /**
     * Works only on server overworld chunks. Shipyard chunks are cleaned and returned early, so
     * they are never decorated. Only chunks flagged as new are queued, so reloading a saved chunk
     * adds no oil again.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isOverworld(level)) {
            return;
        }
        ChunkAccess chunk = event.getChunk();
        if (isVsShipyardChunk(level, chunk.m_7697_())) {
            removeLegacyShipyardOil(chunk);
            return;
        }
        if (event.isNewChunk()) {
            enqueueDeferredWorldgen(chunk.m_7697_());
        }
    }

    /**
     * Runs once per tick, at the END phase only, and always works on the overworld whatever level
     * fired the event.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ServerLevel level = event.getServer().m_129880_(Level.f_46428_);
        if (level == null) {
            return;
        }

        int processed = 0;
        // Skipped chunks (shipyard or no longer loaded) do not count toward the limit, so a single
        // tick may pop several entries but decorates at most WORLDGEN_CHUNKS_PER_TICK.
        while (processed < WORLDGEN_CHUNKS_PER_TICK && !PENDING_WORLDGEN_CHUNKS.isEmpty()) {
            ChunkPos chunkPos = PENDING_WORLDGEN_CHUNKS.removeFirst();
            // Drops the key at once so a later load event can queue this chunk again.
            QUEUED_WORLDGEN_CHUNKS.remove(chunkPos.m_45588_());
            if (isVsShipyardChunk(level, chunkPos)) {
                continue;
            }

            // Only chunks that are still loaded get decorated; unloaded ones are dropped.
            ChunkAccess chunk = level.m_6522_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, false);
            if (chunk == null) {
                continue;
            }

            generateVolcanicLava(level, chunk);
            generateOilSprings(level, chunk);
            processed++;
        }
    }

    /**
     * Set.add returns false for a key already present, which keeps duplicates out of the deque.
     */
    private static void enqueueDeferredWorldgen(ChunkPos chunkPos) {
        long key = chunkPos.m_45588_();
        if (QUEUED_WORLDGEN_CHUNKS.add(key)) {
            PENDING_WORLDGEN_CHUNKS.addLast(chunkPos);
        }
    }

    /**
     * Returns false straight away when Valkyrien Skies is absent. If the handle answers false,
     * that answer stands and the fallback is not consulted.
     */
    private static boolean isVsShipyardChunk(ServerLevel level, ChunkPos chunkPos) {
        if (!ModList.get().isLoaded("valkyrienskies")) {
            return false;
        }

        MethodHandle lookup = resolveVsShipyardLookup();
        if (lookup != null) {
            try {
                return (boolean) lookup.invokeExact((Level) level, chunkPos.f_45578_, chunkPos.f_45579_);
            } catch (Throwable ignored) {
                // Any failure clears the handle; since the attempted flag stays true, later calls
                // go straight to the coordinate fallback.
                vsShipyardLookup = null;
            }
        }

        // Fallback: shipyard chunks live far outside the normal world area.
        return Math.abs((long) chunkPos.f_45578_) >= 1_000_000L || Math.abs((long) chunkPos.f_45579_) >= 1_000_000L;
    }

    /**
     * Resolves the static isChunkInShipyard method at most once. A failed lookup is remembered as
     * null and not retried.
     */
    private static MethodHandle resolveVsShipyardLookup() {
        if (vsShipyardLookupAttempted) {
            return vsShipyardLookup;
        }

        synchronized (FrontierOilWorld.class) {
            if (!vsShipyardLookupAttempted) {
                try {
                    // Passing false loads the class without running its static initialiser.
                    Class<?> utils = Class.forName(
                            "org.valkyrienskies.mod.common.VSGameUtilsKt",
                            false,
                            FrontierOilWorld.class.getClassLoader()
                    );
                    vsShipyardLookup = MethodHandles.publicLookup().findStatic(
                            utils,
                            "isChunkInShipyard",
                            MethodType.methodType(boolean.class, Level.class, int.class, int.class)
                    );
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    vsShipyardLookup = null;
                }
                vsShipyardLookupAttempted = true;
            }
        }

        return vsShipyardLookup;
    }

    /**
     * Replaces every crude oil fluid block in the chunk with air. Sections with no matching state
     * are skipped through the section-wide predicate before the 16x16x16 scan.
     */
    private static void removeLegacyShipyardOil(ChunkAccess chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_();
        boolean changed = false;

        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            if (section == null || !section.m_63002_(FrontierOilWorld::isCrudeOilState)) {
                continue;
            }

            // The value returned for the section index, shifted left by 4 (multiplied by 16), is
            // taken as the section's lowest block Y.
            int minY = chunk.m_151568_(sectionIndex) << 4;
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (isCrudeOilState(section.m_62982_(localX, localY, localZ))) {
                            pos.m_122178_(chunk.m_7697_().m_45604_() + localX, minY + localY, chunk.m_7697_().m_45605_() + localZ);
                            chunk.m_6978_(pos, air, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        // Calls m_8092_(true) on the chunk only when at least one block was replaced.
        if (changed) {
            chunk.m_8092_(true);
        }
    }

    /**
     * An empty fluid state returns false before any registry lookup. Otherwise it matches only a
     * fluid whose registry key is exactly one of the three crude oil ids.
     */
    private static boolean isCrudeOilState(BlockState state) {
        if (state.m_60819_().m_76178_()) {
            return false;
        }

        ResourceLocation fluidId = ForgeRegistries.FLUIDS.getKey(state.m_60819_().m_76152_());
        return THERMAL_CRUDE_OIL.equals(fluidId)
                || CRUSTY_CRUDE_OIL.equals(fluidId)
                || COSMOS_CRUDE_OIL.equals(fluidId);
    }

    /**
     * Prefers the thermal, then crusty_chunks, then cosmos fluid. Each result is checked against
     * both null and the empty fluid, and the empty fluid is returned when none is present, which
     * generateOilSprings treats as no oil.
     */
    public static Fluid crudeOilFluid() {
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(THERMAL_CRUDE_OIL);
        if (fluid != null && fluid != Fluids.f_76191_) {
            return fluid;
        }
        fluid = ForgeRegistries.FLUIDS.getValue(CRUSTY_CRUDE_OIL);
        if (fluid != null && fluid != Fluids.f_76191_) {
            return fluid;
        }
        fluid = ForgeRegistries.FLUIDS.getValue(COSMOS_CRUDE_OIL);
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    /**
     * Matches a reservoir to the pump's chunk through the reservoir's chunkX/chunkZ. The big one
     * is checked first, then nearby cells are scanned. Example: chunkX 3 gives blockX 48, so cells
     * floorDiv(-464, 512) = -1 to floorDiv(576, 512) = 1.
     */
    public static Optional<OilReservoir> findPumpReservoir(ServerLevel level, int chunkX, int chunkZ) {
        OilReservoir big = bigReservoir(level);
        if (big.chunkX() == chunkX && big.chunkZ() == chunkZ) {
            return Optional.of(big);
        }

        int blockX = chunkX * 16;
        int blockZ = chunkZ * 16;
        int minCellX = Math.floorDiv(blockX - OIL_CELL_SIZE, OIL_CELL_SIZE);
        int maxCellX = Math.floorDiv(blockX + 16 + OIL_CELL_SIZE, OIL_CELL_SIZE);
        int minCellZ = Math.floorDiv(blockZ - OIL_CELL_SIZE, OIL_CELL_SIZE);
        int maxCellZ = Math.floorDiv(blockZ + 16 + OIL_CELL_SIZE, OIL_CELL_SIZE);

        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                OilReservoir reservoir = normalReservoirForCell(level.m_7328_(), cellX, cellZ);
                if (reservoir != null && reservoir.chunkX() == chunkX && reservoir.chunkZ() == chunkZ) {
                    return Optional.of(reservoir);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Rebuilt from the seed on every call. An angle in [0, 2π) comes from seed mod 100,000, and a
     * distance from the bits above bit 17. Example: a mod result of 25,000 is π/2, so with
     * distance 6,000 the centre is x = alignToChunkCenter(0) = 8 and z = 6,008. It is marked
     * infinite, with capacity Long.MAX_VALUE.
     */
    public static OilReservoir bigReservoir(ServerLevel level) {
        long seed = mix(level.m_7328_(), 7_717L, -3_343L);
        double angle = positiveMod(seed, 100_000) / 100_000.0D * Math.PI * 2.0D;
        int distance = BIG_RESERVOIR_MIN_DISTANCE + positiveMod(seed >>> 17, BIG_RESERVOIR_DISTANCE_RANGE);
        int centerX = alignToChunkCenter((int) Math.round(Math.cos(angle) * distance));
        int centerZ = alignToChunkCenter((int) Math.round(Math.sin(angle) * distance));
        return new OilReservoir(
                "deep_reserve:" + centerX + ":" + centerZ,
                centerX,
                RESERVOIR_Y,
                centerZ,
                BIG_RESERVOIR_RADIUS,
                true,
                Long.MAX_VALUE
        );
    }

    /**
     * Counts OilPumpBlockEntity instances among the chunk's block entities. The result is never
     * below 1, so it is safe to divide by.
     */
    public static int countOilPumpsInChunk(ServerLevel level, BlockPos pumpPos) {
        LevelChunk chunk = level.m_46745_(pumpPos);
        int count = 0;
        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            if (blockEntity instanceof OilPumpBlockEntity) {
                count++;
            }
        }
        return Math.max(1, count);
    }

    /**
     * Output is capped at FREE_PUMPS_PER_CHUNK pumps' worth and shared among all the chunk's
     * pumps, then scaled by depletion. Example: 4 pumps at half capacity give 30 × 3 = 90, times
     * 0.05 + 0.95 × 0.5 = 0.525, which is 47.25, divided by 4 = 11 mB per pump. At least 1 is
     * always returned.
     */
    public static int pumpAmountPerSecond(ServerLevel level, OilReservoir reservoir, int pumpsInChunk) {
        int pumps = Math.max(1, pumpsInChunk);
        int productivePumps = Math.min(FREE_PUMPS_PER_CHUNK, pumps);
        double reservoirRate = PUMP_RATE_MB_PER_SECOND * productivePumps;
        double remaining = OilReservoirSavedData.get(level).remainingRatio(reservoir);
        double dryMultiplier = DRY_FLOOR + (1.0D - DRY_FLOOR) * remaining;
        return Math.max(1, (int) Math.floor(reservoirRate * dryMultiplier / pumps));
    }

    public static void recordExtraction(ServerLevel level, OilReservoir reservoir, int amountMb) {
        OilReservoirSavedData.get(level).recordExtraction(reservoir, amountMb);
    }

    /**
     * Infinite reservoirs always report 100. Finite ones report the rounded remaining share, never
     * below 5, even when the ratio is lower.
     */
    public static int reservoirPercent(ServerLevel level, OilReservoir reservoir) {
        if (reservoir.infinite()) {
            return 100;
        }
        return Math.max(5, (int) Math.round(OilReservoirSavedData.get(level).remainingRatio(reservoir) * 100.0D));
    }

    /**
     * Pillar top is the MOTION_BLOCKING_NO_LEAVES heightmap plus OIL_SURFACE_STICKOUT, held within
     * the level's height limits.
     */
    public static int oilPillarTopY(ServerLevel level, int x, int z) {
        int surfaceY = Math.max(level.m_141937_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        return Math.min(level.m_151558_() - 1, surfaceY + OIL_SURFACE_STICKOUT);
    }

    /**
     * For each column in a volcanic biome, fills replaceable blocks with lava from at least Y -58
     * up to a top of 60 to 62. The top varies per column through mix(seed, x, z) mod 3.
     */
    private static void generateVolcanicLava(ServerLevel level, ChunkAccess chunk) {
        if (!PLACE_VOLCANIC_LAVA_COLUMNS) {
            return;
        }

        ChunkPos chunkPos = chunk.m_7697_();
        BlockState lava = Blocks.f_49991_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = Math.max(level.m_141937_() + 4, -58);

        for (int localX = 0; localX < 16; localX++) {
            int x = chunkPos.m_45604_() + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int z = chunkPos.m_45605_() + localZ;
                if (!isVolcanic(level, x, z)) {
                    continue;
                }

                int topY = 60 + positiveMod(mix(level.m_7328_(), x, z), 3);
                for (int y = minY; y <= topY; y++) {
                    pos.m_122178_(x, y, z);
                    // Reads through the chunk, writes through the level with flag 3. Blocks that
                    // canReplaceNatural rejects stay as they are.
                    if (canReplaceNatural(chunk.m_8055_(pos))) {
                        level.m_7731_(pos, lava, 3);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no crude oil fluid is registered. Otherwise it places the block form of
     * the fluid's default state for every reservoir touching this chunk.
     */
    private static void generateOilSprings(ServerLevel level, ChunkAccess chunk) {
        if (!PLACE_PHYSICAL_OIL_SPRINGS) {
            return;
        }

        Fluid crudeOil = crudeOilFluid();
        if (crudeOil == Fluids.f_76191_) {
            return;
        }

        List<OilReservoir> reservoirs = reservoirsIntersectingChunk(level, chunk.m_7697_());
        if (reservoirs.isEmpty()) {
            return;
        }

        BlockState oil = crudeOil.m_76145_().m_76188_();
        for (OilReservoir reservoir : reservoirs) {
            generateOilReservoir(level, chunk, reservoir, oil);
        }
    }

    /**
     * The radius gets a two-block margin for the overlap test. Normal centres lie inside their own
     * cell and radii are at most 30, so a cell range reaching 512 blocks past the chunk includes
     * every normal reservoir that can touch it.
     */
    private static List<OilReservoir> reservoirsIntersectingChunk(ServerLevel level, ChunkPos chunkPos) {
        List<OilReservoir> reservoirs = new ArrayList<>();

        OilReservoir big = bigReservoir(level);
        if (chunkIntersectsCircle(chunkPos, big.centerX(), big.centerZ(), big.radius() + 2)) {
            reservoirs.add(big);
        }

        int minX = chunkPos.m_45604_();
        int maxX = chunkPos.m_45608_();
        int minZ = chunkPos.m_45605_();
        int maxZ = chunkPos.m_45609_();
        int minCellX = Math.floorDiv(minX - OIL_CELL_SIZE, OIL_CELL_SIZE);
        int maxCellX = Math.floorDiv(maxX + OIL_CELL_SIZE, OIL_CELL_SIZE);
        int minCellZ = Math.floorDiv(minZ - OIL_CELL_SIZE, OIL_CELL_SIZE);
        int maxCellZ = Math.floorDiv(maxZ + OIL_CELL_SIZE, OIL_CELL_SIZE);

        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                OilReservoir reservoir = normalReservoirForCell(level.m_7328_(), cellX, cellZ);
                if (reservoir != null
                        && chunkIntersectsCircle(
                        chunkPos,
                        reservoir.centerX(),
                        reservoir.centerZ(),
                        reservoir.radius() + 2
                )) {
                    reservoirs.add(reservoir);
                }
            }
        }

        return reservoirs;
    }

    /**
     * Writes only inside this chunk's 16x16 columns, so a reservoir spanning many chunks is built
     * piece by piece as each chunk is processed. Columns outside the horizontal radius skip the
     * vertical loop.
     */
    private static void generateOilReservoir(ServerLevel level, ChunkAccess chunk, OilReservoir reservoir, BlockState oil) {
        ChunkPos chunkPos = chunk.m_7697_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = Math.max(level.m_141937_() + 4, reservoir.centerY() - reservoir.radius());
        int maxSphereY = Math.min(level.m_151558_() - 1, reservoir.centerY() + reservoir.radius());
        // The infinite reservoir gets a 3x3 pillar, others a single column. The big centre is
        // snapped to x mod 16 = 8, so its pillar's offsets 7 to 9 stay inside one chunk.
        int pillarRadius = reservoir.infinite() ? 1 : 0;
        int sphereRadiusSq = reservoir.radius() * reservoir.radius();

        for (int localX = 0; localX < 16; localX++) {
            int x = chunkPos.m_45604_() + localX;
            int dx = x - reservoir.centerX();
            for (int localZ = 0; localZ < 16; localZ++) {
                int z = chunkPos.m_45605_() + localZ;
                int dz = z - reservoir.centerZ();
                int horizontalDistSq = dx * dx + dz * dz;
                boolean inPillar = Math.abs(dx) <= pillarRadius && Math.abs(dz) <= pillarRadius;

                if (horizontalDistSq <= sphereRadiusSq) {
                    for (int y = minY; y <= maxSphereY; y++) {
                        int dy = y - reservoir.centerY();
                        // Example: radius 22 with dx = dz = 10 gives 200, leaving dy² up to 284,
                        // so |dy| is at most 16 and Y runs from -64 to -32 before clipping to
                        // minY.
                        if (horizontalDistSq + dy * dy <= sphereRadiusSq) {
                            setOilIfNatural(level, chunk, pos.m_122178_(x, y, z), oil);
                        }
                    }
                }

                // A thin column from the reservoir centre up past the surface marks the spring.
                if (inPillar) {
                    int topY = oilPillarTopY(level, x, z);
                    for (int y = reservoir.centerY(); y <= topY; y++) {
                        setOilIfNatural(level, chunk, pos.m_122178_(x, y, z), oil);
                    }
                }
            }
        }
    }

    private static void setOilIfNatural(ServerLevel level, ChunkAccess chunk, BlockPos pos, BlockState oil) {
        if (canReplaceNatural(chunk.m_8055_(pos))) {
            level.m_7731_(pos, oil, 3);
        }
    }

    /**
     * Samples the biome at Y 64 for each column and compares its registry key with the two
     * volcanic ids.
     */
    private static boolean isVolcanic(ServerLevel level, int x, int z) {
        ResourceLocation biome = level.m_9598_().m_175515_(Registries.f_256952_)
                .m_7981_(level.m_204166_(new BlockPos(x, 64, z)).m_203334_());
        return VOLCANIC_CRATER.equals(biome) || VOLCANIC_PEAKS.equals(biome);
    }

    private static boolean isOverworld(ServerLevel level) {
        return level.m_46472_().equals(Level.f_46428_);
    }

    /**
     * Accepts air, members of the two block tags, or the four listed blocks. Every other state is
     * left alone by both lava and oil placement.
     */
    private static boolean canReplaceNatural(BlockState state) {
        return state.m_60795_()
                || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_49990_);
    }

    /**
     * Clamps the centre into the chunk's block bounds to find the nearest point. Example: chunk 0
     * to 15 with centre (40, 8) gives dx = -25 and 625; radius 24 (576) fails, but with the
     * two-block margin, 26 (676) passes.
     */
    private static boolean chunkIntersectsCircle(ChunkPos chunkPos, int centerX, int centerZ, int radius) {
        int minX = chunkPos.m_45604_();
        int maxX = chunkPos.m_45608_();
        int minZ = chunkPos.m_45605_();
        int maxZ = chunkPos.m_45609_();
        int nearestX = Math.max(minX, Math.min(centerX, maxX));
        int nearestZ = Math.max(minZ, Math.min(centerZ, maxZ));
        int dx = nearestX - centerX;
        int dz = nearestZ - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Uses separate bit slices of one hash for chance, X, Z and radius. Centres are offset 48 to
     * 463 into the cell (48 plus a value modulo 416), keeping them at least 48 blocks from cell
     * edges; for example, cellX 1 with offset 200 gives centreX 760.
     */
    private static OilReservoir normalReservoirForCell(long seed, int cellX, int cellZ) {
        long mixed = mix(seed, cellX, cellZ);
        if (positiveMod(mixed, 100) >= NORMAL_RESERVOIR_CHANCE_PERCENT) {
            return null;
        }

        int cellMinX = cellX * OIL_CELL_SIZE;
        int cellMinZ = cellZ * OIL_CELL_SIZE;
        int centerX = cellMinX + 48 + positiveMod(mixed >>> 8, OIL_CELL_SIZE - 96);
        int centerZ = cellMinZ + 48 + positiveMod(mixed >>> 25, OIL_CELL_SIZE - 96);
        int radius = NORMAL_RESERVOIR_RADIUS_MIN + positiveMod(mixed >>> 41, NORMAL_RESERVOIR_RADIUS_RANGE);
        String key = "spring:" + centerX + ":" + centerZ;
        return new OilReservoir(key, centerX, RESERVOIR_Y, centerZ, radius, false, NORMAL_RESERVOIR_CAPACITY_MB);
    }

    /**
     * floorDiv keeps negative values aligned. Example: -5 becomes -16 + 8 = -8, and 20 becomes 24.
     */
    private static int alignToChunkCenter(int value) {
        return Math.floorDiv(value, 16) * 16 + 8;
    }

    /**
     * floorMod returns a value in [0, mod) even for the negative hashes that mix often produces.
     */
    private static int positiveMod(long value, int mod) {
        return Math.floorMod(value, mod);
    }

    // Deterministic 64-bit hash of the seed and two coordinates.
    private static long mix(long seed, long first, long second) {
        long h = seed ^ 0x9E3779B97F4A7C15L;
        h ^= first * 0xBF58476D1CE4E5B9L;
        h = Long.rotateLeft(h, 27);
        h ^= second * 0x94D049BB133111EBL;
        // The xor-shift and multiply steps spread every input bit into the low bits that
        // positiveMod reads, so neighbouring cells get unrelated values.
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
