// Stand-in for Minecraft's StructureStart (not the real class): one generated instance of a structure, or the invalid start when there is none.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    /** The start that stands for no structure. */
    public static final StructureStart INVALID = new StructureStart();

    /** isValid */
    public boolean m_73603_() { return this != INVALID; }
}
