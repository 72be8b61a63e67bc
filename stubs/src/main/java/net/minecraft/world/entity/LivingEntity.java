// Stand-in for Minecraft's LivingEntity (not the real class): an entity with health, attributes and effects that can
// be hurt and die, posting Forge's attack, hurt, damage, death, drops and experience events where the game does.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private float health;
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    /** dead */
    protected boolean f_20890_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_, type.maxHealth()));
        this.health = type.maxHealth();
    }

    /** getAttribute, or null when this entity does not have it */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getHealth */
    public float m_21223_() { return health; }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    /** setHealth, between 0 and the max health */
    public void m_21153_(float value) { health = Math.max(0.0F, Math.min(value, m_21233_())); }

    /** getItemBySlot: the stand-in's living entities wear nothing */
    public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }

    /** addEffect: a new effect, or a stronger or longer one of the same kind; false when it changed nothing */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance held = effects.get(effect.m_19544_());
        if (held == null) {
            effects.put(effect.m_19544_(), effect);
            return true;
        }
        return held.update(effect);
    }

    /** getEffect, or null */
    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }

    /** The effects held, by effect (the host copies the server player's to the client's, as the game's effect packets do). */
    public Map<MobEffect, MobEffectInstance> activeEffects() { return effects; }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }

    /** tick: the entity's tick, then its effects count down (on the server) */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) effects.values().removeIf(e -> !e.tickDown());
    }

    /** getKillCredit: the player who hit it last, else the mob that did */
    public LivingEntity m_21232_() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }

    /** hurt: Forge's LivingAttackEvent (cancellable), then the hit; dies at zero health */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || f_20890_ || m_6673_(source) || health <= 0.0F) return false;
        LivingAttackEvent attack = new LivingAttackEvent(this, source);
        MinecraftForge.EVENT_BUS.post(attack);
        if (attack.isCanceled()) return false;
        if (source.m_7639_() instanceof Player player) lastHurtByPlayer = player;
        else if (source.m_7639_() instanceof LivingEntity mob) lastHurtByMob = mob;
        m_6475_(source, amount);
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    /** actuallyHurt: Forge's LivingHurtEvent, then LivingDamageEvent (both may change the amount or cancel), then health */
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        MinecraftForge.EVENT_BUS.post(hurt);
        if (hurt.isCanceled() || hurt.getAmount() <= 0.0F) return;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        MinecraftForge.EVENT_BUS.post(damage);
        if (damage.isCanceled() || damage.getAmount() <= 0.0F) return;
        m_21153_(health - damage.getAmount());
    }

    /** die: Forge's LivingDeathEvent (cancellable) first; then the drops and experience, each through its Forge event */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || f_20890_) return;
        LivingDeathEvent death = new LivingDeathEvent(this, source);
        MinecraftForge.EVENT_BUS.post(death);
        if (death.isCanceled()) return;
        f_20890_ = true;
        if (!m_9236_().f_46443_) {
            List<ItemEntity> drops = new ArrayList<>();
            m_5907_(drops);
            LivingDropsEvent dropsEvent = new LivingDropsEvent(this, drops);
            MinecraftForge.EVENT_BUS.post(dropsEvent);
            if (!dropsEvent.isCanceled()) for (ItemEntity item : dropsEvent.getDrops()) ((net.minecraft.server.level.ServerLevel) m_9236_()).m_7967_(item);
            LivingExperienceDropEvent xp = new LivingExperienceDropEvent(this, lastHurtByPlayer == null ? 0 : m_213860_());
            MinecraftForge.EVENT_BUS.post(xp);
            // The stand-in has no experience orbs: the experience goes straight to the player who earned it.
            if (!xp.isCanceled() && lastHurtByPlayer != null && xp.getDroppedExperience() > 0) lastHurtByPlayer.m_6756_(xp.getDroppedExperience());
        }
        onDeath();
    }

    /** What happens to the body once it has died: it leaves the world. */
    protected void onDeath() { m_142687_(RemovalReason.KILLED); }

    /** dropEquipment: what the entity drops when it dies (the stand-in has no loot tables) */
    protected void m_5907_(List<ItemEntity> drops) {
    }

    /** getExperienceReward: the experience a kill gives */
    public int m_213860_() { return 0; }

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (AttributeInstance a : attributes.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Name", a.m_22099_().m_22087_());
            entry.m_128347_("Base", a.m_22115_());
            list.add(entry);
        }
        tag.m_128365_("Attributes", list);
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ListTag list = tag.m_128437_("Attributes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            for (AttributeInstance a : attributes.values()) {
                if (a.m_22099_().m_22087_().equals(entry.m_128461_("Name"))) a.m_22100_(entry.m_128459_("Base"));
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
    }
}
