// Stand-in for Minecraft's Mob (not the real class): a living entity that thinks each tick in serverAiStep.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Mob extends LivingEntity {
    private boolean persistenceRequired;
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_6084_()) serverAiStep();
    }

    /** The mob's thinking: it turns toward its target (else the nearest player within 16 blocks) and walks slowly toward it. */
    protected void serverAiStep() {
        if (target != null && !target.m_6084_()) target = null;
        Entity goal = target != null ? target : m_9236_().m_45930_(this, 16.0);
        if (goal == null) return;
        double dx = goal.m_20185_() - m_20185_();
        double dz = goal.m_20189_() - m_20189_();
        m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len > 2.0) m_6034_(m_20185_() + dx / len * 0.1, m_20186_(), m_20189_() + dz / len * 0.1);
    }

    /** setTarget: whom the mob goes for, or null */
    public void m_6710_(LivingEntity target) { this.target = target; }

    /** setPersistenceRequired: the mob is never despawned (the stand-in despawns nothing; the flag is saved) */
    public void m_21530_() { persistenceRequired = true; }

    /** finalizeSpawn: a freshly spawned mob settles its spawn state; the stand-in's mobs have none to roll */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData groupData, CompoundTag tag) {
        return groupData;
    }

    /** Monsters give 5 experience, other mobs none. */
    @Override
    public int m_213860_() { return m_6095_().m_20674_() == MobCategory.MONSTER ? 5 : 0; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("PersistenceRequired")) persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
