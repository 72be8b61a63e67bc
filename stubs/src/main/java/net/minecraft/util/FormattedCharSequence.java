// Stand-in for Minecraft's FormattedCharSequence (not the real class): a piece of text ready to draw.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = () -> "";

    /** The plain characters of this sequence (the stand-in keeps text only). */
    String text();
}
