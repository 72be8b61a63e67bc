// Stand-in for Minecraft's ServerChunkCache (not the real class): a server level's chunk tickets; a ticket loads the chunks within its distance and lapses with its type's lifespan (the stand-in never unloads chunks).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** addRegionTicket: holds the chunks within distance of the position; adding the same ticket again renews it */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.matches(type, pos, distance, value));
        tickets.add(new Ticket(type, pos, distance, value, level.m_46467_()));
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) level.m_6325_(pos.f_45578_ + dx, pos.f_45579_ + dz);
        }
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.matches(type, pos, distance, value));
    }

    /** hasChunk: whether the chunk is loaded */
    public boolean m_5563_(int chunkX, int chunkZ) { return level.m_7232_(chunkX, chunkZ); }

    /** Drops the tickets whose lifespan has run out. */
    void tick() {
        long now = level.m_46467_();
        tickets.removeIf(t -> t.type.lifespan() > 0 && now - t.since >= t.type.lifespan());
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value, long since) {
        boolean matches(TicketType<?> type, ChunkPos pos, int distance, Object value) {
            return this.type == type && this.pos.equals(pos) && this.distance == distance && Objects.equals(this.value, value);
        }
    }
}
