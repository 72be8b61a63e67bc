// Stand-in for Minecraft's BlockIgnoreProcessor (not the real class): leaves blocks of the listed kinds out of a placed template.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class BlockIgnoreProcessor extends StructureProcessor {
    /** STRUCTURE_BLOCK: leaves out structure blocks */
    public static final BlockIgnoreProcessor f_74048_ = new BlockIgnoreProcessor(List.of(new ResourceLocation("structure_block")));

    private final List<ResourceLocation> ignored;

    private BlockIgnoreProcessor(List<ResourceLocation> ignored) {
        this.ignored = ignored;
    }

    @Override
    public StructureTemplate.StructureBlockInfo process(StructureTemplate.StructureBlockInfo info) {
        return ignored.contains(BuiltInRegistries.f_256975_.m_7981_(info.f_74676_().m_60734_())) ? null : info;
    }
}
