// Stand-in for Minecraft's AbstractTickableSoundInstance (not the real class): a sound that updates itself each tick until it stops itself or is stopped.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound.m_11660_(), source);
    }

    @Override
    public boolean m_7801_() { return stopped; }

    /** stop */
    protected final void m_119609_() { stopped = true; }

    /** stop, by its plain name */
    protected final void stop() { m_119609_(); }

    /** tick: runs tick(), which subclasses written with plain names override */
    @Override
    public void m_7788_() { tick(); }

    /** tick, by its plain name */
    public void tick() {
    }
}
