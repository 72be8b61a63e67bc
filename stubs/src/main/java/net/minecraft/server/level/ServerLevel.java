// Stand-in for Minecraft's ServerLevel (not the real class): a dimension on the server, with its entities, players, chunk tickets, entity tracking and saved data.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** How far (in chunks) around each player chunks are loaded. */
    private static final int VIEW_DISTANCE = 10;
    /** How far (in chunks) around each player chunks count as inhabited (the 128 blocks mobs spawn within). */
    private static final int SPAWN_RANGE = 8;

    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ChunkMap chunkMap = new ChunkMap(this);
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager templateManager = new StructureTemplateManager();
    private final DimensionDataStorage dataStorage;
    private final File chunksFile;
    private final BlockPos spawn = new BlockPos(0, 63, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        this(server, dimension, dataFolder, 63);
    }

    /** A level whose flat terrain is stone below the ground y (a data pack's level). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder, int ground) {
        super(dimension, false);
        this.ground = ground;
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.chunksFile = new File(dataFolder.getParentFile(), "blocks.dat");
        for (long key : forced().chunks()) m_6325_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        if (chunksFile.isFile()) {
            try {
                ListTag saved = NbtIo.m_128937_(chunksFile).m_128437_("Chunks", Tag.TAG_COMPOUND);
                for (int i = 0; i < saved.size(); i++) m_6325_(saved.m_128728_(i).m_128451_("X"), saved.m_128728_(i).m_128451_("Z")).load(saved.m_128728_(i));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Writes the chunks' changed blocks and block entities (blocks.dat beside the level's data folder), as the game saves its chunks. */
    public void saveChunks() {
        ListTag saved = new ListTag();
        for (LevelChunk chunk : chunks()) {
            CompoundTag tag = chunk.save();
            if (tag.m_128467_("Positions").length > 0) saved.add(tag);
        }
        if (saved.isEmpty() && !chunksFile.exists()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("Chunks", saved);
        chunksFile.getParentFile().mkdirs();
        try {
            NbtIo.m_128944_(root, chunksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getServer */
    public MinecraftServer m_7654_() { return server; }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** getChunkSource */
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** structureManager: the generated structures (none in the flat levels) */
    public StructureManager m_215010_() { return structureManager; }

    /** getStructureManager: the structure templates */
    public StructureTemplateManager m_215082_() { return templateManager; }

    /** getSeed: fixed for a world (made from its folder's name, as the stand-in keeps no level.dat) */
    public long m_7328_() {
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().hashCode() * 0x9E3779B97F4A7C15L;
    }

    /** getSharedSpawnPos: where players first appear */
    public BlockPos m_220360_() { return spawn; }

    @Override
    public List<ServerPlayer> m_6907_() { return players; }

    @Override
    protected Iterable<? extends Entity> queryableEntities() { return m_8583_(); }

    /** addFreshEntity: Forge's EntityJoinLevelEvent first; a cancelled join adds nothing */
    @Override
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        if (entity instanceof ServerPlayer player) {
            players.add(player);
            sendChunks(player);
        } else {
            entities.add(entity);
        }
        chunkMap.m_140199_(entity);
        return true;
    }

    /** A player entering the level is sent its changed blocks and block entities' update tags, as the game's chunk packets do. */
    private void sendChunks(ServerPlayer player) {
        if (player.f_8906_ == null) return;
        for (LevelChunk chunk : chunks()) {
            chunk.changedBlocks().forEach((pos, state) -> player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, state)));
            chunk.m_62954_().values().forEach(be -> player.f_8906_.m_9829_(new ClientboundBlockEntityDataPacket(be.m_58899_(), be.m_58903_(), be.m_5995_())));
        }
    }

    /** Takes an entity (or player) out of this level (Forge's EntityLeaveLevelEvent after). */
    public void removeEntity(Entity entity) {
        if (!entities.remove(entity) && !players.remove(entity)) return;
        chunkMap.m_140331_(entity);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** sendBlockUpdated: the block, then the block entity's update packet (if it has one), to the players of this level */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = m_7702_(pos);
        Packet<ClientGamePacketListener> packet = be == null ? null : be.m_58483_();
        ClientboundBlockUpdatePacket block = new ClientboundBlockUpdatePacket(pos.m_7949_(), m_8055_(pos));
        for (ServerPlayer p : players) {
            if (p.f_8906_ == null) continue;
            p.f_8906_.m_9829_(block);
            if (packet != null) p.f_8906_.m_9829_(packet);
        }
    }

    /** getAllEntities (players included) */
    public Iterable<Entity> m_8583_() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players);
        return all;
    }

    /** getEntity by UUID, or null */
    public Entity m_8791_(UUID id) {
        for (Entity e : m_8583_()) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    /** sendParticles: the clients within 32 blocks would draw them (the stand-in's client draws nothing); the number of those players */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players) {
            double ox = p.m_20185_() - x, oy = p.m_20186_() - y, oz = p.m_20189_() - z;
            if (ox * ox + oy * oy + oz * oz < 32 * 32) sent++;
        }
        return sent;
    }

    private ForcedChunksSavedData forced() {
        return dataStorage.m_164861_(ForcedChunksSavedData::load, ForcedChunksSavedData::new, "chunks");
    }

    /** getForcedChunks: the packed positions of the force-loaded chunks */
    public LongSet m_8902_() { return forced().chunks(); }

    /** setChunkForced: forces (loading it) or releases a chunk; whether that changed anything */
    public boolean m_8602_(int chunkX, int chunkZ, boolean add) {
        ForcedChunksSavedData data = forced();
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        boolean changed = add ? data.chunks().add(key) : data.chunks().remove(key);
        if (changed) data.m_77762_();
        if (add) m_6325_(chunkX, chunkZ);
        return changed;
    }

    /** One level tick: time, tickets, chunks around players (loaded; inhabited time counted), entities, block entities, then entity tracking. */
    public void tick() {
        gameTime++;
        dayTime++;
        chunkSource.tick();
        for (ServerPlayer p : players) {
            ChunkPos at = p.m_146902_();
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                    LevelChunk chunk = m_6325_(at.f_45578_ + dx, at.f_45579_ + dz);
                    if (Math.abs(dx) <= SPAWN_RANGE && Math.abs(dz) <= SPAWN_RANGE) chunk.inhabit();
                }
            }
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_()) e.m_8119_();
            if (e.m_213877_()) removeEntity(e);
        }
        tickBlockEntities();
        chunkMap.m_140421_();
    }

    /** getCurrentDifficultyAt: the difficulty with the level's age, the chunk's inhabited time and the moon's brightness */
    public DifficultyInstance m_6436_(BlockPos pos) {
        float[] moon = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
        return new DifficultyInstance(m_46791_(), dayTime, m_46865_(pos).m_6319_(), moon[(int) (dayTime / 24000L % 8L + 8L) % 8]);
    }

    /** setDayTime (the /time command) */
    public void m_8615_(long time) { dayTime = time; }

    /** Sets the level's clocks, as the world's level.dat keeps them across a restart (host use). */
    public void setTimes(long game, long day) { gameTime = game; dayTime = day; }

    @Override
    public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
