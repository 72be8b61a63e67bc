package net.dorvavan.frontierengine.tick;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Computes, once per tick per dimension, which chunks should keep their block entities
 * ticking in full: the square chunk window around every player in the level.
 * Everything outside the window is "calm" - eligible for BE throttling.
 */
public final class ActiveChunks {
    private ActiveChunks() {}

    private static final Map<ResourceKey<Level>, LongOpenHashSet> ACTIVE = new ConcurrentHashMap<>();

    /** Rebuild the active set for a level (called from the level-tick hook). */
    public static void update(ServerLevel level) {
        // A negative radius is clamped to 0, so each player still keeps its own chunk active. The
        // window is (2r+1) squared: r=2 gives a 5x5 square of 25 chunks, and overlapping windows
        // collapse in the set.
        int r = Math.max(0, FrontierEngineConfig.beThrottleActivationRadiusChunks);
        // A fresh set is filled here and only then published with one put, and a published set is
        // never changed afterwards.
        LongOpenHashSet set = new LongOpenHashSet();
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos c = p.m_146902_();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    set.add(ChunkPos.m_45589_(c.f_45578_ + dx, c.f_45579_ + dz));
                }
            }
        }
        ACTIVE.put(level.m_46472_(), set);
    }

    public static boolean isActive(Level level, int chunkX, int chunkZ) {
        LongOpenHashSet set = ACTIVE.get(level.m_46472_());
        // A level with no set yet, or one that has been cleared, reports every chunk as not
        // active.
        return set != null && set.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public static void clear(ResourceKey<Level> dim) {
        ACTIVE.remove(dim);
    }
}
