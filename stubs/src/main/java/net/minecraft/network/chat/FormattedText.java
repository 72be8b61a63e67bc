// Stand-in for Minecraft's FormattedText (not the real class): text that can be drawn or printed.
package net.minecraft.network.chat;

public interface FormattedText {
    /** getString: the plain text */
    String getString();
}
