package net.dorvavan.frontierengine.tick;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Decides which block-entity types must NEVER be throttled, because suppressing their tick
 * would silently break gameplay.
 *
 * <p>Default stance is "throttle". A type is exempt when its registry path matches a
 * known-functional family. This is a denylist *guard*, not an allowlist - an unknown mod BE
 * gets throttled.
 */
public final class BeThrottleExempt {
    private BeThrottleExempt() {}

    /**
     * Substrings of the BE registry path that mark functionally-essential block entities
     * (logistics / movement / redstone-state families).
     */
    private static final String[] EXEMPT_SUBSTR = {
        "hopper",
        "dropper",
        "dispenser",
        "comparator",
        "observer",
        "funnel",
        "belt",
        "chute",
        "tunnel",
        "pipe",
        "cable",
        "conduit",
        "duct",
        "transporter",
        "logistical",
        "loader",
        "importer",
        "exporter"
    };

    /**
     * Each type's verdict is computed once and then reused for the life of the process, so a
     * change to EXEMPT_SUBSTR only takes effect in a fresh process.
     */
    private static final Map<BlockEntityType<?>, Boolean> CACHE = new ConcurrentHashMap<>();

    /** True if this BE type must be ticked normally even when far from players. */
    public static boolean isExempt(BlockEntityType<?> type) {
        // The get and the put are separate steps, so two threads may both compute one type.
        // compute gives the same result every time, so either write is correct.
        Boolean cached = CACHE.get(type);
        if (cached != null) return cached;
        boolean exempt = compute(type);
        CACHE.put(type, exempt);
        return exempt;
    }

    private static boolean compute(BlockEntityType<?> type) {
        ResourceLocation id = BlockEntityType.m_58954_(type);
        if (id == null) return true; // unregistered: play safe, don't throttle.
        String path = id.m_135815_();
        // This is a plain, case-sensitive substring test on the path only, not the namespace. Any
        // path containing "pipe", such as "item_pipe" or "pipeline", is exempt.
        for (String s : EXEMPT_SUBSTR) {
            if (path.contains(s)) return true;
        }
        return false;
    }
}
