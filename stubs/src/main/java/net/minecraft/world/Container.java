// Stand-in for Minecraft's Container (not the real interface): numbered slots of item stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    /** getContainerSize */
    int m_6643_();

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** stillValid: whether the player may still use it */
    boolean m_6542_(Player player);
}
