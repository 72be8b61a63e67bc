// Stand-in for Open Parties and Claims' OpenPACServerAPI (not the real one): the mod's server API, one per server: claims, player configs and parties.
package xaero.pac.common.server.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.parties.party.api.IPartyManagerAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigManagerAPI;

public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> BY_SERVER = new WeakHashMap<>();

    private final IServerClaimsManagerAPI claims = new IServerClaimsManagerAPI();
    private final IPlayerConfigManagerAPI configs = new IPlayerConfigManagerAPI();
    private final IPartyManagerAPI parties = new IPartyManagerAPI();

    private OpenPACServerAPI() {}

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    public IServerClaimsManagerAPI getServerClaimsManager() { return claims; }

    public IPlayerConfigManagerAPI getPlayerConfigs() { return configs; }

    public IPartyManagerAPI getPartyManager() { return parties; }

    /**
     * The host's `claim` line: claims the chunk the player stands in for the player's main config,
     * as the mod's claim map would. Returns the chunk's claim: the player's, or whoever already held it.
     */
    public static IPlayerChunkClaimAPI claimFor(ServerPlayer player) {
        return get(player.m_20194_()).claims.claim(player.m_9236_().m_46472_().m_135782_(), player.m_20148_(),
                IPlayerConfigAPI.MAIN_SUB_INDEX, player.m_146902_().f_45578_, player.m_146902_().f_45579_, false);
    }
}
