/*
 * Plays the Citadel score as a non-attenuated, master-volume sound whose audio stream is wrapped
 * in a CitadelAudioStream with a fixed offset in seconds.
 */
package net.dorvavan.ffbox.client.citadel;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.dorvavan.ffbox.common.FFContent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class CitadelScoreSound extends SimpleSoundInstance {
    private final double offsetSeconds;

    CitadelScoreSound(double offsetSeconds) {
        super(FFContent.CITADEL_BEAM_SCORE.get().m_11660_(), SoundSource.MASTER, 0.85F, 1.0F,
                RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        this.offsetSeconds = offsetSeconds;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        // An IOException from building the wrapper is rethrown as a CompletionException, so the
        // returned future completes exceptionally instead of the error being lost inside the
        // lambda.
        return super.getStream(buffers, sound, looping).thenApply(stream -> {
            try {
                return new CitadelAudioStream(stream, offsetSeconds);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        });
    }
}
