package net.dorvavan.ffbox.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A Nemesis loop (or one-shot) whose volume and pitch NemesisSoundController shapes in code: it
 * plays at the listener (relative, no attenuation) and each tick eases toward its targets. A
 * fade-out stops it once it is silent.
 */
public final class NemesisLoopingSoundInstance extends AbstractTickableSoundInstance {
    /** Fraction of the gap to the targets closed each tick; a full fade takes about two seconds. */
    private static final float EASE_PER_TICK = 0.12F;
    private static final float SILENT = 0.004F;

    private float targetVolume;
    private float targetPitch = 1.0F;
    private boolean fading;

    public NemesisLoopingSoundInstance(SoundEvent sound, SoundSource source) {
        this(sound, source, true);
    }

    public NemesisLoopingSoundInstance(SoundEvent sound, SoundSource source, boolean looping) {
        super(sound, source, RandomSource.m_216327_());
        this.f_119578_ = looping;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
    }

    /** Jumps straight to this volume and pitch, cancelling a fade. */
    public void setImmediate(float volume, float pitch) {
        this.f_119573_ = this.targetVolume = volume;
        this.f_119574_ = this.targetPitch = pitch;
        this.fading = false;
    }

    /** Sets what tick() eases toward, cancelling a fade. */
    public void setTargets(float volume, float pitch) {
        this.targetVolume = volume;
        this.targetPitch = pitch;
        this.fading = false;
    }

    public void fadeOutAndStop() {
        this.targetVolume = 0.0F;
        this.fading = true;
    }

    @Override
    public void m_7788_() {
        this.f_119573_ += (this.targetVolume - this.f_119573_) * EASE_PER_TICK;
        this.f_119574_ += (this.targetPitch - this.f_119574_) * EASE_PER_TICK;
        if (this.fading && this.f_119573_ <= SILENT) {
            m_119609_();
        }
    }
}
