// Stand-in for Open Parties and Claims' IServerPartyAPI (not the real one): a party and its members.
package xaero.pac.common.server.parties.party.api;

import java.util.UUID;

import xaero.pac.common.parties.party.member.api.IPartyMemberAPI;

public interface IServerPartyAPI {
    /** The member's entry, or null when the player is not in this party. */
    IPartyMemberAPI getMemberInfo(UUID memberId);
}
