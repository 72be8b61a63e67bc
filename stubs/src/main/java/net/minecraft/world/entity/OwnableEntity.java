// Stand-in for Minecraft's OwnableEntity (not the real interface): an entity (a pet) that has an owner.
package net.minecraft.world.entity;

public interface OwnableEntity {
    /** getOwner: the owner, or null */
    LivingEntity m_269323_();
}
