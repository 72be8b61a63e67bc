// Stand-in for Minecraft's TooltipFlag (not the real interface): whether advanced tooltips are on.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** NORMAL */
    TooltipFlag f_256752_ = () -> false;

    /** isAdvanced */
    boolean m_7050_();
}
