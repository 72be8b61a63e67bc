// Stand-in for Minecraft's SoundEvent (not the real class): a sound, known by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location); }

    /** The same, under its Mojang name (PraetorGasClient is written with those). */
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return m_262824_(location); }

    /** getLocation */
    public ResourceLocation m_11660_() { return location; }

    @Override
    public String toString() { return location.toString(); }
}
