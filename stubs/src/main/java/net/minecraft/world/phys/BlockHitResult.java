// Stand-in for Minecraft's BlockHitResult (not the real class): where a ray or a click hit a block, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos);
    }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    /** A ray that met nothing: it ends at location, in the block there. */
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos);
    }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }

    /** getBlockPos */
    public BlockPos m_82425_() { return blockPos; }

    /** getDirection */
    public Direction m_82434_() { return direction; }
}
