// Stand-in for Open Parties and Claims' PlayerConfigOptions (not the real one): the claim config options ffbox sets, with their defaults.
package xaero.pac.common.server.player.config.api;

/**
 * The specs here hold only an id and a default value; the mod's specs also carry a validator and a
 * description for each option.
 */
public final class PlayerConfigOptions {
    private PlayerConfigOptions() {}

    public static final IPlayerConfigOptionSpecAPI<String> CLAIMS_NAME = new IPlayerConfigOptionSpecAPI<>("claims.name", "");
    public static final IPlayerConfigOptionSpecAPI<Boolean> PROTECT_CLAIMED_CHUNKS = new IPlayerConfigOptionSpecAPI<>("claims.protectClaimedChunks", true);
    public static final IPlayerConfigOptionSpecAPI<Integer> PROTECT_CLAIMED_CHUNKS_BLOCKS_FROM_PLAYERS = new IPlayerConfigOptionSpecAPI<>("claims.protection.fromPlayers", 1);
    public static final IPlayerConfigOptionSpecAPI<Integer> PROTECT_CLAIMED_CHUNKS_BLOCKS_FROM_MOBS = new IPlayerConfigOptionSpecAPI<>("claims.protection.fromMobs", 1);
    public static final IPlayerConfigOptionSpecAPI<Boolean> PROTECT_CLAIMED_CHUNKS_BLOCKS_FROM_EXPLOSIONS = new IPlayerConfigOptionSpecAPI<>("claims.protection.fromExplosions", true);
    public static final IPlayerConfigOptionSpecAPI<Integer> PROTECT_CLAIMED_CHUNKS_ENTITIES_FROM_PLAYERS = new IPlayerConfigOptionSpecAPI<>("claims.protection.entitiesFromPlayers", 1);
    public static final IPlayerConfigOptionSpecAPI<Integer> PROTECT_CLAIMED_CHUNKS_ENTITIES_FROM_MOBS = new IPlayerConfigOptionSpecAPI<>("claims.protection.entitiesFromMobs", 1);
    public static final IPlayerConfigOptionSpecAPI<Integer> PROTECT_CLAIMED_CHUNKS_ENTITIES_FROM_OTHER = new IPlayerConfigOptionSpecAPI<>("claims.protection.entitiesFromOther", 1);
    public static final IPlayerConfigOptionSpecAPI<Boolean> PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_MOBS = new IPlayerConfigOptionSpecAPI<>("claims.protection.playersFromMobs", true);
    public static final IPlayerConfigOptionSpecAPI<Boolean> PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_OTHER = new IPlayerConfigOptionSpecAPI<>("claims.protection.playersFromOther", true);
    public static final IPlayerConfigOptionSpecAPI<Integer> PROTECT_CLAIMED_CHUNKS_ITEM_USE = new IPlayerConfigOptionSpecAPI<>("claims.protection.itemUse", 1);
}
