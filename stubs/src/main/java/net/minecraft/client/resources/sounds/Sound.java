// Stand-in for Minecraft's Sound (not the real class): one sound file of a sound event; there are none here, as no audio is played.
package net.minecraft.client.resources.sounds;

public class Sound {
}
