// Stand-in for Open Parties and Claims' IPlayerChunkClaimAPI (not the real one): who holds a claimed chunk, and under which of their sub-configs.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public class IPlayerChunkClaimAPI {
    private final UUID playerId;
    private final int subConfigIndex;

    public IPlayerChunkClaimAPI(UUID playerId, int subConfigIndex) {
        this.playerId = playerId;
        this.subConfigIndex = subConfigIndex;
    }

    public UUID getPlayerId() { return playerId; }

    public int getSubConfigIndex() { return subConfigIndex; }
}
