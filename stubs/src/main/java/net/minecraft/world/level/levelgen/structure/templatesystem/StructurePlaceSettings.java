// Stand-in for Minecraft's StructurePlaceSettings (not the real class): how a template is placed: its processors, and whether entities come along.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private final List<StructureProcessor> processors = new ArrayList<>();
    private boolean ignoreEntities;
    private boolean finalizeEntities = true;
    private boolean knownShape;

    /** setIgnoreEntities */
    public StructurePlaceSettings m_74392_(boolean value) { ignoreEntities = value; return this; }

    /** setFinalizeEntities */
    public StructurePlaceSettings m_163782_(boolean value) { finalizeEntities = value; return this; }

    /** setKnownShape */
    public StructurePlaceSettings m_74402_(boolean value) { knownShape = value; return this; }

    /** addProcessor */
    public StructurePlaceSettings m_74383_(StructureProcessor processor) { processors.add(processor); return this; }

    /** The processors, in the order they were added. */
    List<StructureProcessor> processors() { return processors; }

    /** getMirror: these settings never mirror */
    public Mirror m_74401_() { return Mirror.NONE; }

    /** getRotation: these settings never rotate */
    public Rotation m_74404_() { return Rotation.NONE; }

    /** getRandomPalette: one of the palettes, picked by a random seeded from the position */
    public StructureTemplate.Palette m_74387_(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        if (palettes.isEmpty()) throw new IllegalStateException("No palettes");
        return palettes.get(new Random(pos.m_121878_()).nextInt(palettes.size()));
    }
}
