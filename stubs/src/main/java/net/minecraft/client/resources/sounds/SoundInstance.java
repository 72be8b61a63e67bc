// Stand-in for Minecraft's SoundInstance (not the real interface): one playing of a sound event.
package net.minecraft.client.resources.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    /** getLocation: the sound event's id */
    ResourceLocation m_7904_();

    /** isLooping */
    boolean m_7775_();

    /** Forge's getStream: the audio of a streamed sound; there are no sound files here. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("no sound files in the stand-in: " + m_7904_()));
    }

    enum Attenuation { NONE, LINEAR }
}
