// Stand-in for Open Parties and Claims' IPartyMemberAPI (not the real one): one member's entry in a party.
package xaero.pac.common.parties.party.member.api;

public interface IPartyMemberAPI {
}
