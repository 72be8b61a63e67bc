// Stand-in for Minecraft's TickingBlockEntity (not the real interface): an entry in a level's list of block entities to tick.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    /** isRemoved: the block entity is gone, so the entry can be dropped */
    boolean m_142220_();
}
