// Stand-in for Minecraft's Level (not the real class): a dimension's blocks, block entities and entities, kept per chunk.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;

public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    /** The flat levels' build range: y -64 up to (not including) 320. */
    private static final int MIN_Y = -64, MAX_Y = 320;
    /** Every column of the flat levels lies in plains (no biome tags are bound to it). */
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome());

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private DamageSources damageSources;
    /** blockEntityTickers: the block entities ticked each tick */
    protected final List<TickingBlockEntity> f_151512_ = new ArrayList<>();
    /** pendingBlockEntityTickers: new tickers, joining the ticked ones at the next tick */
    private final List<TickingBlockEntity> f_151503_ = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private final DimensionType dimensionType;
    /** The flat terrain is stone below this y (63; a data-pack level's own, from its flat generator's layers). */
    protected int ground = 63;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        // The nether's sky stands at midnight and the end's at 6000; elsewhere days pass.
        this.dimensionType = new DimensionType(dimension.equals(f_46429_) ? OptionalLong.of(18000L)
                : dimension.equals(f_46430_) ? OptionalLong.of(6000L) : OptionalLong.empty());
    }

    @Override
    public DimensionType m_6042_() { return dimensionType; }

    /** The y the flat terrain's stone reaches up to (not including). */
    public int ground() { return ground; }

    /** getDayTime */
    public long m_46468_() { return dayTime; }

    @Override
    public long m_8044_() { return m_46468_(); }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** isClientSide */
    public boolean m_5776_() { return f_46443_; }

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    /** getGameRules */
    public GameRules m_46469_() { return gameRules; }

    /** getWorldBorder */
    public WorldBorder m_6857_() { return worldBorder; }

    /** getDifficulty: the stand-in's worlds play on Normal */
    public Difficulty m_46791_() { return Difficulty.NORMAL; }

    /** registryAccess */
    public RegistryAccess m_9598_() { return registryAccess; }

    /** holderLookup: a registry's ids for reading saved states */
    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<T>> key) { return registryAccess.m_175515_(key); }

    /** damageSources */
    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    /** getBiome: the flat levels are plains everywhere */
    public Holder<Biome> m_204166_(BlockPos pos) { return PLAINS; }

    /** getMinBuildHeight */
    public int m_141937_() { return MIN_Y; }

    /** getMaxBuildHeight (exclusive) */
    public int m_151558_() { return MAX_Y; }

    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y; }

    /** players */
    public abstract List<? extends Player> m_6907_();

    /** getPlayerByUUID */
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getNearestPlayer: the closest player within the distance (any distance when negative), or null */
    public Player m_45930_(Entity from, double distance) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            double d = p.m_20280_(from);
            if ((distance < 0 || d < distance * distance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** The entities entity queries look through (a server level's entities and players). */
    protected Iterable<? extends Entity> queryableEntities() { return m_6907_(); }

    /** getEntities: the entities (but the one excepted) whose box touches the area and that pass the filter */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : queryableEntities()) {
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(area) && filter.test(e)) found.add(e);
        }
        return found;
    }

    /** getEntitiesOfClass: the entities of a class whose box touches the area and that pass the filter */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : queryableEntities()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(area) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /** addFreshEntity: only a server level takes new entities */
    public boolean m_7967_(Entity entity) { return false; }

    /** getChunk by chunk coordinates, made (loaded) when first asked for */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** getChunk(BlockPos): the chunk holding the position, loaded if needed */
    public LevelChunk m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** The chunks made so far. */
    public java.util.Collection<LevelChunk> chunks() { return chunks.values(); }

    /** A new block entity ticker; it is ticked from the next level tick on. */
    public void addBlockEntityTicker(TickingBlockEntity ticker) { f_151503_.add(ticker); }

    /** tickBlockEntities: the pending tickers join, then every ticker runs once; those of removed block entities are dropped. */
    protected void tickBlockEntities() {
        f_151512_.addAll(f_151503_);
        f_151503_.clear();
        for (java.util.Iterator<TickingBlockEntity> it = f_151512_.iterator(); it.hasNext(); ) {
            TickingBlockEntity ticker = it.next();
            if (ticker.m_142220_()) it.remove();
            else LevelChunk.tick(ticker);
        }
    }

    /** hasChunk: whether the chunk is loaded */
    public boolean m_7232_(int chunkX, int chunkZ) { return chunks.containsKey(ChunkPos.m_45589_(chunkX, chunkZ)); }

    /** hasChunkAt: whether the chunk holding the position is loaded */
    public boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** isLoaded: inside the build height and in a loaded chunk */
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos) && m_46805_(pos); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_7702_(pos);
    }

    /** getFluidState: the fluid of the block there */
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** isEmptyBlock: air there */
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    /** setBlock: places a state (and its block entity); false when nothing changed. Flag 1 tells the neighbours, flag 2 the clients. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        if (!m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).setBlockState(pos, state)) return false;
        if ((flags & 1) != 0) m_6289_(pos, state.m_60734_());
        if ((flags & 2) != 0 && !f_46443_) m_7260_(pos, state, state, flags);
        return true;
    }

    /** blockUpdated: the neighbours of the position are told a block changed (Forge's NeighborNotifyEvent) */
    public void m_6289_(BlockPos pos, net.minecraft.world.level.block.Block block) {
        if (!f_46443_) MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, m_8055_(pos)));
    }

    /** sendBlockUpdated: the server tells its clients of the block (ServerLevel) */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** getHeight: the y above the highest block of the column that the heightmap type counts */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = m_6325_(x >> 4, z >> 4);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.min(MAX_Y - 1, chunk.columnTop(x, z)); y >= MIN_Y; y--) {
            pos.m_122178_(x, y, z);
            if (type.counts(this, pos, chunk.m_8055_(pos))) return y + 1;
        }
        return MIN_Y;
    }

    /** canSeeSky: nothing but air above the position */
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    /** addParticle: particles are drawn by the client, which the stand-in does not render */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** playSound at a block: printed as the sound's id */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** playSound at a point: the server plays it for the players around; on the client only the local player's own sounds play */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (!f_46443_ || except != null) printSound(sound.m_11660_(), x, y, z);
    }

    /** Prints a sound that is played, as the stand-in does for every sound. */
    public static void printSound(ResourceLocation id, double x, double y, double z) {
        System.out.println("[sound] " + id + " at " + Math.round(x * 10) / 10.0 + " " + Math.round(y * 10) / 10.0 + " " + Math.round(z * 10) / 10.0);
    }

    /** explode: an explosion of the radius at the point; blocks break unless the interaction is NONE */
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        if (f_46443_ || MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        explosion.explode();
        explosion.finish();
        return explosion;
    }

    /** What an explosion may do to blocks. */
    public enum ExplosionInteraction {
        NONE, TNT
    }
}
