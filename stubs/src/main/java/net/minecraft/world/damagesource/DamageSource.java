// Stand-in for Minecraft's DamageSource (not the real class): what hurt an entity, through what, and who is to blame.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** A hit dealt by the attacker itself (a melee hit). */
    public DamageSource(String msgId, Entity attacker) {
        this(msgId, attacker, attacker);
    }

    /** getEntity: the entity responsible, or null */
    public Entity m_7639_() { return causingEntity; }

    /** getDirectEntity: the entity that made contact (a projectile, or the attacker itself), or null */
    public Entity m_7640_() { return directEntity; }

    /** Kills and the void get past invulnerability, as the damage type tag BYPASSES_INVULNERABILITY says. */
    public boolean bypassesInvulnerability() { return msgId.equals("genericKill") || msgId.equals("outOfWorld"); }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
