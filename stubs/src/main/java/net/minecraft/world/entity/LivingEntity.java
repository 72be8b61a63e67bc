// Stand-in for Minecraft's LivingEntity (not the real class): an entity with health that can be hurt and die.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private float health;
    /** dead */
    protected boolean f_20890_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = type.maxHealth();
    }

    /** setHealth */
    public void m_21153_(float value) { health = Math.max(0.0F, value); }

    /** hurt: takes damage and dies at zero health */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || f_20890_ || m_213877_()) return false;
        m_21153_(health - amount);
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    /** die: Forge's LivingDeathEvent first */
    public void m_6667_(DamageSource source) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        if (f_20890_) return;
        f_20890_ = true;
        m_146870_();
    }

    @Override
    public void m_6074_() { m_6469_(new DamageSource("genericKill", null), Float.MAX_VALUE); }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
    }
}
