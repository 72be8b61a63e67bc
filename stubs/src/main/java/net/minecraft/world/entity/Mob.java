// Stand-in for Minecraft's Mob (not the real class): a living entity that thinks each tick in serverAiStep.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_6084_()) serverAiStep();
    }

    /** The mob's thinking: it turns toward the nearest player within 16 blocks and walks slowly toward them. */
    protected void serverAiStep() {
        Player target = m_9236_().m_45930_(this, 16.0);
        if (target == null) return;
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len > 2.0) m_6034_(m_20185_() + dx / len * 0.1, m_20186_(), m_20189_() + dz / len * 0.1);
    }
}
