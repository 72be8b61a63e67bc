// Stand-in for Minecraft's ChunkMap (not the real class): keeps, for each entity, the set of player connections that see it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

/**
 * Pairs players with, and unpairs them from, each tracked entity, keyed by entity id.
 */
public class ChunkMap {
    /** How far (in blocks, along x and z) a player sees an entity. */
    static final int TRACKING_RANGE = 128;

    private final ServerLevel level;
    /** entityMap */
    private final Map<Integer, TrackedEntity> f_140150_ = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** addEntity */
    protected void m_140199_(Entity entity) {
        // A repeat is ignored; Minecraft throws IllegalStateException for an entity that is
        // already tracked.
        if (f_140150_.containsKey(entity.m_19879_())) return;
        // Every entity gets one fixed range and interval; Minecraft takes both from the entity
        // type.
        TrackedEntity tracked = new TrackedEntity(entity, TRACKING_RANGE, 3, true);
        f_140150_.put(entity.m_19879_(), tracked);
        tracked.updatePlayers();
    }

    /** removeEntity */
    protected void m_140331_(Entity entity) {
        TrackedEntity tracked = f_140150_.remove(entity.m_19879_());
        if (tracked != null) tracked.broadcastRemoved();
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity t : f_140150_.values()) t.removePlayer(player);
        }
    }

    /** tick: updates who sees what, then sends each entity's changes */
    protected void m_140421_() {
        for (TrackedEntity t : new ArrayList<>(f_140150_.values())) {
            t.updatePlayers();
            t.f_140471_.sendChanges();
        }
    }

    class TrackedEntity {
        /** serverEntity */
        final ServerEntity f_140471_;
        /** entity */
        final Entity f_140472_;
        /** range */
        private final int f_140473_;
        /** seenBy */
        private final Set<ServerPlayerConnection> f_140475_ = Collections.newSetFromMap(new IdentityHashMap<>());

        TrackedEntity(Entity entity, int range, int updateInterval, boolean trackDelta) {
            this.f_140471_ = new ServerEntity(level, entity, updateInterval, trackDelta, this::broadcast);
            this.f_140472_ = entity;
            this.f_140473_ = range;
        }

        /** broadcast */
        void broadcast(Packet<?> packet) {
            for (ServerPlayerConnection c : f_140475_) c.m_9829_(packet);
        }

        void updatePlayers() {
            for (ServerPlayer p : level.m_6907_()) updatePlayer(p);
        }

        /** updatePlayer: pairs or unpairs the player by distance */
        void updatePlayer(ServerPlayer player) {
            if (player == f_140472_) return;
            // Checks a square on x and z only; Minecraft uses horizontal distance and also checks
            // chunk visibility.
            boolean sees = Math.abs(player.m_20185_() - f_140472_.m_20185_()) <= f_140473_
                    && Math.abs(player.m_20189_() - f_140472_.m_20189_()) <= f_140473_;
            if (sees && f_140475_.add(player.f_8906_)) {
                f_140471_.m_8541_(player);
            } else if (!sees) {
                removePlayer(player);
            }
        }

        void removePlayer(ServerPlayer player) {
            if (f_140475_.remove(player.f_8906_)) f_140471_.m_8534_(player);
        }

        void broadcastRemoved() {
            for (ServerPlayerConnection c : new ArrayList<>(f_140475_)) removePlayer(c.m_142253_());
        }
    }
}
