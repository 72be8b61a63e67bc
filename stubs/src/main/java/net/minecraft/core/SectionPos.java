// Stand-in for Minecraft's SectionPos (not the real class): block to 16-block section coordinates.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    /** blockToSectionCoord */
    public static int m_123171_(int block) { return block >> 4; }
}
