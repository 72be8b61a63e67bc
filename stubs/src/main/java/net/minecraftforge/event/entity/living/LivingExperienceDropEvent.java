// Stand-in for Forge's LivingExperienceDropEvent (not the real class): the experience a dead living entity is about to
// give; cancelling gives none.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingExperienceDropEvent extends LivingEvent {
    private final int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, int droppedExperience) {
        super(entity);
        this.droppedExperience = droppedExperience;
    }

    public int getDroppedExperience() { return droppedExperience; }
}
