// Stand-in for Open Parties and Claims' IPlayerConfigManagerAPI (not the real one): the player configs; here only the server's own claim config.
package xaero.pac.common.server.player.config.api;

import java.util.UUID;

public class IPlayerConfigManagerAPI {
    /** Server claims belong to the all-zero id. */
    private final IPlayerConfigAPI serverClaimConfig = new IPlayerConfigAPI(new UUID(0L, 0L), IPlayerConfigAPI.MAIN_SUB_INDEX);

    public IPlayerConfigAPI getServerClaimConfig() { return serverClaimConfig; }
}
