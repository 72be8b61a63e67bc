// Stand-in for Minecraft's AbstractContainerMenu (not the real class): a menu a player has open, over some containers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    private final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** stillValid: whether the player may keep it open */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack: shift-click on a slot; what is left there */
    public abstract ItemStack m_7648_(Player player, int index);

    /** clicked: a click on a slot (the stand-in's console does not click slots) */
    public void m_150399_(int slot, int button, ClickType type, Player player) {
    }

    /** broadcastChanges: sends changed slots to the player (the stand-in shows menus as text, so there is nothing to send) */
    public void m_38946_() {
    }

    /** removed: the player closed it */
    public void m_6877_(Player player) {
    }

    @Override
    public String toString() { return (menuType == null ? "inventory" : menuType.toString()) + "#" + containerId; }
}
