// Stand-in for Minecraft's DamageSource (not the real class): what hurt an entity, and who.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity attacker;

    public DamageSource(String msgId, Entity attacker) {
        this.msgId = msgId;
        this.attacker = attacker;
    }

    /** getEntity: the entity responsible, or null */
    public Entity m_7639_() { return attacker; }

}
