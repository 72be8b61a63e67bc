// Stand-in for Minecraft's SimpleContainer (not the real class): a fixed number of slots held in memory.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() { return items.length; }

    @Override
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }

    @Override
    public void m_6211_() { Arrays.fill(items, ItemStack.f_41583_); }

    @Override
    public boolean m_6542_(Player player) { return true; }

    @Override
    public String toString() { return Arrays.toString(items); }
}
