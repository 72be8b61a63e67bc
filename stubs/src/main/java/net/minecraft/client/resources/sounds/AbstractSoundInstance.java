// Stand-in for Minecraft's AbstractSoundInstance (not the real class): a sound's id, channel, volume, pitch and how it plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** looping */
    protected boolean f_119578_;
    /** delay */
    protected int f_119579_;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */
    protected boolean f_119582_;
    // The same fields under their plain names, which PraetorGasClient sets.
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source) {
        this.location = location;
    }

    @Override
    public ResourceLocation m_7904_() { return location; }

    /** isLooping, set under either name */
    @Override
    public boolean m_7775_() { return f_119578_ || looping; }
}
