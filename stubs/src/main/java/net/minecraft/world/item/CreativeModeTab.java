// Stand-in for Minecraft's CreativeModeTab (not the real class): a creative-inventory tab and the items it shows.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

public class CreativeModeTab {
    private final List<ItemStack> displayItems = new ArrayList<>();

    /** getDisplayItems */
    public List<ItemStack> m_261235_() { return displayItems; }
}
