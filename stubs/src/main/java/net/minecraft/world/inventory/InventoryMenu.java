// Stand-in for Minecraft's InventoryMenu (not the real class): the menu of the player's own inventory, open when no other is.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /** BLOCK_ATLAS: the atlas the block textures are stitched into */
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
    }

    @Override
    public boolean m_6875_(Player player) { return true; }

    /** Moves nothing: the stand-in has no slot moves. */
    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
