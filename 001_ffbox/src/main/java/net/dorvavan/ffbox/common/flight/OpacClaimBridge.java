package net.dorvavan.ffbox.common.flight;

import net.minecraft.server.level.ServerPlayer;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.parties.party.api.IServerPartyAPI;

/**
 * The only place flight gating touches Open Parties and Claims. FlightClaimGate reaches it only
 * once the mod is known to be loaded, so these classes are never looked up without it.
 */
final class OpacClaimBridge {
    private OpacClaimBridge() {}

    /** True when the chunk under the player is claimed by the player or by a member of their party. */
    static boolean isInOwnOrPartyClaim(ServerPlayer player) {
        OpenPACServerAPI api = OpenPACServerAPI.get(player.m_20194_());
        IPlayerChunkClaimAPI claim = api.getServerClaimsManager().get(player.m_9236_().m_46472_().m_135782_(),
                player.m_146902_().f_45578_, player.m_146902_().f_45579_);
        if (claim == null) return false;
        if (claim.getPlayerId().equals(player.m_20148_())) return true;
        IServerPartyAPI party = api.getPartyManager().getPartyByMember(player.m_20148_());
        return party != null && party.getMemberInfo(claim.getPlayerId()) != null;
    }
}
