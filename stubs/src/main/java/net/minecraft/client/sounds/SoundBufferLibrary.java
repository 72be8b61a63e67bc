// Stand-in for Minecraft's SoundBufferLibrary (not the real class): the loaded sound files; there are none here, as no audio is played.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
