// Stand-in for Minecraft's AbstractArrow (not the real class): an arrow-like projectile with its damage, knockback,
// crit flag and pickup rule, all saved with it.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    /** pickup */
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private int knockback;
    private boolean critArrow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** setBaseDamage */
    public void m_36781_(double damage) { baseDamage = damage; }

    /** setKnockback */
    public void m_36735_(int strength) { knockback = strength; }

    /** setCritArrow */
    public void m_36762_(boolean crit) { critArrow = crit; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("damage", baseDamage);
        tag.m_128379_("crit", critArrow);
        tag.m_128405_("pickup", f_36705_.ordinal());
        tag.m_128405_("Knockback", knockback);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("damage")) baseDamage = tag.m_128459_("damage");
        critArrow = tag.m_128471_("crit");
        knockback = tag.m_128451_("Knockback");
        if (tag.m_128441_("pickup")) f_36705_ = Pickup.values()[Math.floorMod(tag.m_128445_("pickup"), Pickup.values().length)];
    }

    /** Who may pick the arrow up. */
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
