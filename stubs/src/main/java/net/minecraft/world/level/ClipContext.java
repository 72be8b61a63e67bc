// Stand-in for Minecraft's ClipContext (not the real class): a ray from one point to another and what it may stop at.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Fluid fluid;

    /** The ray stops at blocks' collision shapes (the only kind asked for), whoever casts it. */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    /** Where the ray starts. */
    Vec3 from() { return from; }

    /** Where the ray ends. */
    Vec3 to() { return to; }

    /** The part of a block the ray stops at. */
    VoxelShape blockShape(BlockState state, BlockGetter level, BlockPos pos) { return state.m_60812_(level, pos); }

    /** Whether the ray stops at the fluid in a block. */
    boolean stopsAtFluid(BlockState state) { return fluid == Fluid.ANY && !state.m_60819_().m_76178_(); }

    /** Which shape of a block stops the ray. */
    public enum Block {
        /** the collision shape */
        COLLIDER
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE, ANY
    }
}
