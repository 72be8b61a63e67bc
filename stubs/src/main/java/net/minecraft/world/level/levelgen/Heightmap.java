// Stand-in for Minecraft's Heightmap (not the real class): the kinds of column height a level computes from its blocks.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        /** any block but air */
        WORLD_SURFACE,
        /** blocks with a collision shape, and fluids */
        MOTION_BLOCKING,
        /** as MOTION_BLOCKING, leaves left out */
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether the block counts for this kind of height. */
        public boolean counts(BlockGetter level, BlockPos pos, BlockState state) {
            if (state.m_60795_()) return false;
            if (this == WORLD_SURFACE) return true;
            if (this == MOTION_BLOCKING_NO_LEAVES && state.m_204336_(BlockTags.f_13035_)) return false;
            return !state.m_60812_(level, pos).m_83281_() || !state.m_60819_().m_76178_();
        }
    }
}
