// Stand-in for Minecraft's BlockGetter (not the real interface): reads blocks and block entities, and casts rays through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);

    /**
     * clip: walks the ray block by block from its start and returns the first face it meets of a block's shape (or of a
     * fluid, when the context asks), or a miss at the ray's end.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        // Unlike the game, which nudges both ends of the ray inward by a tiny margin before
        // walking the blocks, this stub walks from the exact start to the exact end.
        Vec3 from = context.from(), to = context.to();
        Vec3 d = to.m_82546_(from);
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_), endY = (int) Math.floor(to.f_82480_), endZ = (int) Math.floor(to.f_82481_);
        int stepX = (int) Math.signum(d.f_82479_), stepY = (int) Math.signum(d.f_82480_), stepZ = (int) Math.signum(d.f_82481_);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82479_);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82480_);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82481_);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction facing = Math.abs(d.f_82479_) >= Math.abs(d.f_82480_) && Math.abs(d.f_82479_) >= Math.abs(d.f_82481_)
                ? (d.f_82479_ > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(d.f_82480_) >= Math.abs(d.f_82481_) ? (d.f_82480_ > 0 ? Direction.DOWN : Direction.UP)
                : (d.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, facing, BlockPos.m_274446_(to));
    }

    /** Where the ray first meets the block's shape (or its fluid, as a full block), or null. */
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return null;
        java.util.List<AABB> boxes = new java.util.ArrayList<>();
        for (AABB box : context.blockShape(state, this, pos).m_83299_()) boxes.add(box.m_82338_(pos));
        // Here a fluid stops the ray as a full block cube, whereas the game clips against the
        // fluid's own shape, which is lower than a full block when the fluid is not full.
        if (context.stopsAtFluid(state)) boxes.add(new AABB(pos));
        AABB.Hit best = null;
        for (AABB box : boxes) {
            AABB.Hit hit = box.clipSegment(from, to);
            if (hit != null && (best == null || hit.fraction() < best.fraction())) best = hit;
        }
        if (best == null) return null;
        Vec3 at = from.m_165921_(to, best.fraction());
        Direction face = switch (best.axis()) {
            case 0 -> best.sign() > 0 ? Direction.EAST : Direction.WEST;
            case 1 -> best.sign() > 0 ? Direction.UP : Direction.DOWN;
            case 2 -> best.sign() > 0 ? Direction.SOUTH : Direction.NORTH;
            default -> Direction.UP;
        };
        return new BlockHitResult(at, face, pos, best.axis() < 0);
    }
}
