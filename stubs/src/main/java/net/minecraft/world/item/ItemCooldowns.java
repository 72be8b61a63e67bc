// Stand-in for Minecraft's ItemCooldowns (not the real class): the items a player cannot use again yet, counted down by the player's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) { return endTicks.containsKey(item); }

    /** addCooldown: the item cannot be used for that many ticks */
    public void m_41524_(Item item, int ticks) { endTicks.put(item, tickCount + ticks); }

    /** tick: one tick passes; cooldowns that have run out end */
    public void m_41518_() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
