// Stand-in for Minecraft's StructureTemplate (not the real class): a saved piece of a world: palettes of blocks at positions relative to its corner.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    /** palettes */
    private final List<Palette> f_74482_ = new ArrayList<>();

    /**
     * processBlockInfos (Forge): the blocks moved to the placement offset, then passed through each processor of the
     * settings in turn (a processor may drop a block).
     */
    public static List<StructureBlockInfo> processBlockInfos(LevelAccessor level, BlockPos offset, BlockPos pos,
            StructurePlaceSettings settings, List<StructureBlockInfo> infos, StructureTemplate template) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo raw : infos) {
            StructureBlockInfo info = new StructureBlockInfo(raw.f_74675_().m_121955_(offset), raw.f_74676_(), raw.f_74677_());
            for (StructureProcessor processor : settings.processors()) {
                if (info == null) break;
                info = processor.process(info);
            }
            if (info != null) out.add(info);
        }
        return out;
    }

    /** One set of blocks of the template. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = blocks;
        }

        /** blocks */
        public List<StructureBlockInfo> m_74652_() { return blocks; }
    }

    /** A block of a template: its position, state and block entity data (or null). */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }
}
