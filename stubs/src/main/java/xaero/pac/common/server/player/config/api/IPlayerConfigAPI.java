// Stand-in for Open Parties and Claims' IPlayerConfigAPI (not the real one): a player's (or the server's) claim config, its option values and its named sub-configs.
package xaero.pac.common.server.player.config.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IPlayerConfigAPI {
    /** The sub-index of a main config; sub-configs count from 0. */
    public static final int MAIN_SUB_INDEX = -1;

    private final UUID playerId;
    private final int subIndex;
    private final Map<IPlayerConfigOptionSpecAPI<?>, Object> values = new HashMap<>();
    private final Map<String, IPlayerConfigAPI> subConfigs = new LinkedHashMap<>();

    IPlayerConfigAPI(UUID playerId, int subIndex) {
        this.playerId = playerId;
        this.subIndex = subIndex;
    }

    public UUID getPlayerId() { return playerId; }

    public int getSubIndex() { return subIndex; }

    /** The sub-config of that name, or null. */
    public synchronized IPlayerConfigAPI getSubConfig(String id) { return subConfigs.get(id); }

    /** Adds a sub-config of that name (kept if it already exists). */
    public synchronized void createSubConfig(String id) {
        subConfigs.computeIfAbsent(id, name -> new IPlayerConfigAPI(playerId, subConfigs.size()));
    }

    public synchronized <T extends Comparable<T>> void tryToSet(IPlayerConfigOptionSpecAPI<T> option, T value) {
        values.put(option, value);
    }

    /** The value set here, else the option's default. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Comparable<T>> T getEffective(IPlayerConfigOptionSpecAPI<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.defaultValue();
    }
}
