// Stand-in for Open Parties and Claims' IPlayerConfigOptionSpecAPI (not the real one): one option of a claim config, its id and default value.
package xaero.pac.common.server.player.config.api;

public final class IPlayerConfigOptionSpecAPI<T extends Comparable<T>> {
    private final String id;
    private final T defaultValue;

    IPlayerConfigOptionSpecAPI(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    T defaultValue() { return defaultValue; }

    @Override
    public String toString() { return id; }
}
