// Stand-in for Minecraft's LightningBolt (not the real class): a bolt that thunders on its first tick and is gone a
// few ticks later (it sets nothing alight here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** setVisualOnly: a bolt that harms nothing */
    public void m_20874_(boolean value) { visualOnly = value; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19797_ == 1 && !m_9236_().f_46443_) {
            System.out.println("[sound] minecraft:entity.lightning_bolt.thunder at " + m_20183_().m_123341_() + " " + m_20183_().m_123342_()
                    + " " + m_20183_().m_123343_() + (visualOnly ? " (visual only)" : ""));
        }
        if (f_19797_ >= 3) m_146870_();
    }
}
