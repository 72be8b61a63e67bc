// Stand-in for Minecraft's Inventory (not the real class): a player's 36 slots and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items */
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    /** selected */
    public int f_35977_;

    /** getSelected */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }

    /** add: merges into stacks of the same item, then fills empty slots; false when it did not all fit */
    public boolean m_36054_(ItemStack stack) {
        for (ItemStack s : f_35974_) {
            if (stack.m_41619_()) return true;
            if (!s.m_41619_() && s.m_41720_() == stack.m_41720_() && s.m_41783_() == null && stack.m_41783_() == null) {
                int moved = Math.min(stack.m_41613_(), s.m_41720_().m_41459_() - s.m_41613_());
                s.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.m_41720_().m_41459_());
                ItemStack put = stack.m_41777_();
                put.m_41764_(moved);
                f_35974_.set(i, put);
                stack.m_41774_(moved);
            }
        }
        return stack.m_41619_();
    }

    /** save: each non-empty slot as an item tag with its Slot */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) continue;
            CompoundTag item = new CompoundTag();
            item.m_128405_("Slot", i);
            list.add(f_35974_.get(i).m_41739_(item));
        }
        return list;
    }

    /** load: the slots from save(); the rest are emptied */
    public void m_36035_(ListTag list) {
        Collections.fill(f_35974_, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < f_35974_.size()) f_35974_.set(slot, ItemStack.m_41712_(item));
        }
    }
}
