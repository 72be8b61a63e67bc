/*
 * Decides whether a block position may be targeted. A position fails at once if either of the
 * level's two position checks fails. When Open Parties and Claims is loaded, the decision uses the
 * claim on the chunk holding the position. Without that mod, positions that pass the level checks
 * are allowed.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;

public final class PraetorClaims {
    private PraetorClaims() {}

    public static boolean permitted(final ServerLevel level, final BlockPos pos, final UUID owner) {
        // A failed level check denies the position before any claim lookup.
        if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) return false;
        if (!ModList.get().isLoaded("openpartiesandclaims")) return true;
        try {
            OpenPACServerAPI api = OpenPACServerAPI.get(level.m_7654_());
            // Shifting x and z right by 4 gives the chunk coordinates the claims manager is keyed
            // by.
            IPlayerChunkClaimAPI claim = api.getServerClaimsManager().get(level.m_46472_().m_135782_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (claim == null) return true;
            // A server-owned claim is always denied. Otherwise only the owner's own claims pass.
            if (claim.getPlayerId().equals(api.getPlayerConfigs().getServerClaimConfig().getPlayerId())) return false;
            return claim.getPlayerId().equals(owner);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Unlike permitted, this allows positions inside any player's claim and rejects only server
     * claims and API errors.
     */
    public static boolean outsideServerClaim(final ServerLevel level, final BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) return false;
        if (!ModList.get().isLoaded("openpartiesandclaims")) return true;
        try {
            var api = OpenPACServerAPI.get(level.m_7654_());
            IPlayerChunkClaimAPI claim = api.getServerClaimsManager().get(level.m_46472_().m_135782_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            return claim == null || !claim.getPlayerId().equals(api.getPlayerConfigs().getServerClaimConfig().getPlayerId());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
