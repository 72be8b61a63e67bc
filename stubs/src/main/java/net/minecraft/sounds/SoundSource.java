// Stand-in for Minecraft's SoundSource (not the real enum): the volume slider a sound plays under.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, HOSTILE, PLAYERS, AMBIENT
}
