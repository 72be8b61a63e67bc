/*
 * Forge event types for galaxy war changes. An abstract base carries the planet id and faction.
 * Four final subclasses add counterattack pressure, a fortification level, or nothing for
 * liberation and fall.
 */
package net.dorvavan.frontierengine.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/**
 * Galaxy war events that addon code can listen to.
 */
public abstract class GalaxyWarEvent extends Event {
    /**
     * Both fields are public and final, set once by the constructor without null checks.
     */
    public final ResourceLocation planet;
    public final String faction;

    protected GalaxyWarEvent(ResourceLocation planet, String faction) {
        this.planet = planet;
        this.faction = faction;
    }

    public static final class Counterattack extends GalaxyWarEvent {
        public final float pressure;
        public Counterattack(ResourceLocation planet, String faction, float pressure) { super(planet, faction); this.pressure = pressure; }
    }
    public static final class Fortified extends GalaxyWarEvent {
        public final int level;
        public Fortified(ResourceLocation planet, String faction, int level) { super(planet, faction); this.level = level; }
    }
    public static final class Liberated extends GalaxyWarEvent {
        public Liberated(ResourceLocation planet, String faction) { super(planet, faction); }
    }
    public static final class Fell extends GalaxyWarEvent {
        public Fell(ResourceLocation planet, String faction) { super(planet, faction); }
    }
}
