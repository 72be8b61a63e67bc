// Stand-in for Minecraft's TooltipFlag (not the real interface): whether advanced tooltips are on.
package net.minecraft.world.item;

public interface TooltipFlag {
}
