// Stand-in for Minecraft's GameRules (not the real class): a level's rule values by key (no rule is registered in the stand-in, so an unknown rule reads false).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return rules.get(key) instanceof BooleanValue b && b.value;
    }

    /** A rule's name. */
    public static final class Key<T extends Value<T>> {
    }

    /** A rule's value. */
    public abstract static class Value<T extends Value<T>> {
    }

    /** A true/false rule value. */
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
    }
}
