// Stand-in for Minecraft's DamageSources (not the real class): makes the damage sources a level hands out.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    /** magic */
    public DamageSource m_269425_() { return new DamageSource("magic", null, null); }

    /** onFire */
    public DamageSource m_269549_() { return new DamageSource("onFire", null, null); }

    /** genericKill */
    public DamageSource m_287172_() { return new DamageSource("genericKill", null, null); }

    /** explosion, caused by the exploding entity and blamed on its source */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource(causing != null ? "explosion.player" : "explosion", direct, causing);
    }
}
