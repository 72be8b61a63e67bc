// Stand-in for Minecraft's StructureManager (not the real class): the generated structures of a level; the flat levels generate none.
package net.minecraft.world.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /** getAllStructuresAt: each structure with a start covering the position, with the chunks of its starts */
    public Map<Structure, java.util.Set<Long>> m_220522_(BlockPos pos) { return Map.of(); }

    /** getStructureAt: the structure's start covering the position, or the invalid start */
    public StructureStart m_220524_(BlockPos pos, Structure structure) { return StructureStart.INVALID; }
}
