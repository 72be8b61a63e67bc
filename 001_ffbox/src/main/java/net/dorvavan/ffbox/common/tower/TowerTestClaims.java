/*
 * Reads and creates Open Parties and Claims chunk claims over tower room footprints. conflicts
 * reports whether any chunk under an area is claimed by an owner other than the server claim
 * config's "frontier_tower" sub-config. protect makes sure that sub-config exists and forces its
 * protection options. It then asks TowerClaimPlan which chunks are missing and claims each one,
 * checking every result.
 */
package net.dorvavan.ffbox.common.tower;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI;
import xaero.pac.common.server.player.config.api.PlayerConfigOptions;

final class TowerTestClaims {
    private TowerTestClaims() {}

    static boolean conflicts(MinecraftServer server, ResourceLocation dimension, BlockPos origin, int w, int d) {
        // Without the claims mod nothing can conflict, so the check returns false before touching
        // its API.
        if (!ModList.get().isLoaded("openpartiesandclaims")) return false; OpenPACServerAPI api = OpenPACServerAPI.get(server); IPlayerConfigAPI root = api.getPlayerConfigs().getServerClaimConfig(); IPlayerConfigAPI own = root.getSubConfig("frontier_tower");
        // Block coordinates become chunk coordinates by >> 4 over the inclusive range. For
        // example, x from 16384 with w 49 ends at 16432, giving chunks 1024 through 1027. If the
        // sub-config does not exist yet, any existing claim counts as a conflict.
        for (int x = origin.m_123341_() >> 4; x <= (origin.m_123341_() + w - 1) >> 4; x++) for (int z = origin.m_123343_() >> 4; z <= (origin.m_123343_() + d - 1) >> 4; z++) { IPlayerChunkClaimAPI claim = api.getServerClaimsManager().get(dimension, x, z); if (claim != null && (own == null || !claim.getPlayerId().equals(root.getPlayerId()) || claim.getSubConfigIndex() != own.getSubIndex())) return true; }
        return false;
    }

    static void protect(MinecraftServer server, int site, int room) {
        // Converts a site and room into the layout's dimension, origin and footprint.
        protect(server, TowerTestLayout.dimension().m_135782_(), TowerTestLayout.origin(site, room), TowerTestLayout.width(room), TowerTestLayout.depth(room));
    }

    static void protect(MinecraftServer server, ResourceLocation dimension, BlockPos origin, int width, int depth) {
        OpenPACServerAPI openpac = OpenPACServerAPI.get(server); IPlayerConfigAPI root = openpac.getPlayerConfigs().getServerClaimConfig(); IPlayerConfigAPI config = root.getSubConfig("frontier_tower");
        if (config == null) { root.createSubConfig("frontier_tower"); config = root.getSubConfig("frontier_tower"); }
        if (config == null) throw new IllegalStateException("Tower claim configuration unavailable");
        set(config, PlayerConfigOptions.CLAIMS_NAME, "Frontier Tower");
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS, true);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_BLOCKS_FROM_PLAYERS, 1);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_BLOCKS_FROM_MOBS, 1);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_BLOCKS_FROM_EXPLOSIONS, true);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_ENTITIES_FROM_PLAYERS, 0);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_ENTITIES_FROM_MOBS, 0);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_ENTITIES_FROM_OTHER, 0);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_MOBS, false);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_OTHER, false);
        set(config, PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_ITEM_USE, 0);
        // The options above are set before any chunk is claimed, so new claims get these
        // protection settings from the start.
        IServerClaimsManagerAPI claims = openpac.getServerClaimsManager();
        TowerClaimPlan.Owner desired = new TowerClaimPlan.Owner(root.getPlayerId(), config.getSubIndex());
        // The plan's bounds are inclusive block corners. The lookup turns each existing claim into
        // an Owner so TowerClaimPlan can compare it with the desired owner.
        TowerClaimPlan.Plan plan = TowerClaimPlan.inspect(dimension.toString(), origin.m_123341_(), origin.m_123343_(), origin.m_123341_() + width - 1, origin.m_123343_() + depth - 1, desired, chunk -> { IPlayerChunkClaimAPI existing = claims.get(dimension, chunk.x(), chunk.z()); return existing == null ? null : new TowerClaimPlan.Owner(existing.getPlayerId(), existing.getSubConfigIndex()); });
        // Each missing chunk is checked again just before claiming, so a claim made after inspect
        // throws instead of being overwritten. Each new claim is then read back and must match the
        // desired player and sub-config.
        for (TowerClaimPlan.Chunk chunk : plan.missing()) { IPlayerChunkClaimAPI current = claims.get(dimension, chunk.x(), chunk.z()); if (current != null) throw new IllegalStateException("Tower claim changed after preflight"); IPlayerChunkClaimAPI claim = claims.claim(dimension, desired.player(), desired.subConfig(), chunk.x(), chunk.z(), false); if (claim == null || !claim.getPlayerId().equals(desired.player()) || claim.getSubConfigIndex() != desired.subConfig()) throw new IllegalStateException("Tower claim could not be verified"); }
    }

    /**
     * Reads back the effective value after setting it, so an option the claims mod refuses or
     * overrides throws instead of leaving weaker protection in place.
     */
    private static <T extends Comparable<T>> void set(IPlayerConfigAPI config, IPlayerConfigOptionSpecAPI<T> option, T value) { config.tryToSet(option, value); if (!value.equals(config.getEffective(option))) throw new IllegalStateException("Tower claim option rejected: " + option); }
}
