// Stand-in for Minecraft's BlockHitResult (not the real class): where a click hit a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Direction direction;
    private final BlockPos blockPos;

    /** The stand-in keeps the block and face; the exact point and the inside flag are not used. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.direction = direction;
        this.blockPos = blockPos;
    }

    /** getBlockPos */
    public BlockPos m_82425_() { return blockPos; }

    /** getDirection */
    public Direction m_82434_() { return direction; }
}
