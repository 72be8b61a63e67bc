// Stand-in for Open Parties and Claims' IServerClaimsManagerAPI (not the real one): the chunk claims, kept per dimension and chunk with their owner and sub-config.
package xaero.pac.common.server.claims.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public class IServerClaimsManagerAPI {
    private final Map<ResourceLocation, Map<Long, IPlayerChunkClaimAPI>> claims = new HashMap<>();

    /** The claim on chunk (x, z) of the dimension, or null when it is unclaimed. */
    public synchronized IPlayerChunkClaimAPI get(ResourceLocation dimension, int x, int z) {
        Map<Long, IPlayerChunkClaimAPI> byChunk = claims.get(dimension);
        return byChunk == null ? null : byChunk.get(ChunkPos.m_45589_(x, z));
    }

    /**
     * Claims chunk (x, z) for the player's sub-config. A chunk someone already holds keeps its claim
     * unless replace is set; the chunk's claim afterwards is returned.
     */
    public synchronized IPlayerChunkClaimAPI claim(ResourceLocation dimension, UUID id, int subConfigIndex, int x, int z, boolean replace) {
        Map<Long, IPlayerChunkClaimAPI> byChunk = claims.computeIfAbsent(dimension, d -> new HashMap<>());
        long key = ChunkPos.m_45589_(x, z);
        IPlayerChunkClaimAPI existing = byChunk.get(key);
        if (existing != null && !replace) return existing;
        IPlayerChunkClaimAPI claim = new IPlayerChunkClaimAPI(id, subConfigIndex);
        byChunk.put(key, claim);
        return claim;
    }
}
