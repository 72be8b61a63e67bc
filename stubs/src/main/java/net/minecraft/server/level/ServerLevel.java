// Stand-in for Minecraft's ServerLevel (not the real class): a dimension on the server, with its entities, players, entity tracking and saved data.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ChunkMap chunkMap = new ChunkMap(this);
    private final DimensionDataStorage dataStorage;
    private long dayTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    /** getServer */
    public MinecraftServer m_7654_() { return server; }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    @Override
    public List<ServerPlayer> m_6907_() { return players; }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        } else {
            entities.add(entity);
        }
        chunkMap.m_140199_(entity);
        return true;
    }

    /** Takes an entity (or player) out of this level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
        players.remove(entity);
        chunkMap.m_140331_(entity);
    }

    /** getAllEntities (players included) */
    public Iterable<Entity> m_8583_() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players);
        return all;
    }

    /** One level tick: time, entities, block entities, then entity tracking. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_()) e.m_8119_();
            if (e.m_213877_()) removeEntity(e);
        }
        for (LevelChunk chunk : new ArrayList<>(chunks())) chunk.tickBlockEntities();
        chunkMap.m_140421_();
    }

    /** getDayTime */
    public long m_46468_() { return dayTime; }

    /** setDayTime (the /time command) */
    public void m_8615_(long time) { dayTime = time; }

    @Override
    public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
