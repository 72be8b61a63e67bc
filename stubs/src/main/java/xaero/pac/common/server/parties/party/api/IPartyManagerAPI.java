// Stand-in for Open Parties and Claims' server party manager (not the real one): finds a player's party. No party can be formed here (the mod's party commands are not part of the stand-in), so every player is on their own.
package xaero.pac.common.server.parties.party.api;

import java.util.UUID;

public class IPartyManagerAPI {
    /** The party the player is a member of, or null. */
    public IServerPartyAPI getPartyByMember(UUID memberId) { return null; }
}
