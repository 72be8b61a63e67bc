// Stand-in for Iron's Spellbooks' SetSummonOwnerEvent (not the real one): posted on the Forge bus when a spell's summon is given its owner.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class SetSummonOwnerEvent extends Event {
    private final Entity summon;
    private final Entity owner;

    public SetSummonOwnerEvent(Entity summon, Entity owner) {
        this.summon = summon;
        this.owner = owner;
    }

    public Entity getSummon() { return summon; }

    public Entity getOwner() { return owner; }
}
