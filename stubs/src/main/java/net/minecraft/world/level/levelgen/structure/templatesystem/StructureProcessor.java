// Stand-in for Minecraft's StructureProcessor (not the real class): changes or drops a template's block as it is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public abstract class StructureProcessor {
    /** The block as it will be placed, or null to leave it out. */
    public abstract StructureTemplate.StructureBlockInfo process(StructureTemplate.StructureBlockInfo info);
}
