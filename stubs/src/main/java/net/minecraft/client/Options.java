// Stand-in for Minecraft's Options (not the real class): the client's settings that the mods read.
package net.minecraft.client;

public class Options {
    /** hideGui: F1 hides the HUD */
    public boolean f_92062_;
}
