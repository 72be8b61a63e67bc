// Stand-in for Minecraft's BlockBehaviour (not the real class): what a block does when used, shaped, rotated or mirrored.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** use: right-click on the block */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** getShape */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    /** getExplosionResistance */
    public float m_7325_() { return properties.explosionResistance; }

    /** rotate */
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    /** mirror */
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    /** The fluid the block holds in this state: none, unless the block is a fluid. */
    public FluidState fluidState(BlockState state) { return Fluids.f_76191_.defaultState(); }

    /** Whether the block can stay at the position (fire needs solid ground below, say); most blocks can. */
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }

    /** The settings a block is made with. */
    public static class Properties {
        MapColor mapColor = MapColor.f_283808_;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean requiresCorrectTool;
        boolean canOcclude = true;
        boolean hasCollision = true;
        boolean replaceable;

        /** of */
        public static Properties m_284310_() { return new Properties(); }

        /** mapColor */
        public Properties m_284180_(MapColor color) { mapColor = color; return this; }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }

        /** sound */
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> light) { lightEmission = light; return this; }

        /** requiresCorrectToolForDrops */
        public Properties m_60999_() { requiresCorrectTool = true; return this; }

        /** noOcclusion */
        public Properties m_60955_() { canOcclude = false; return this; }

        /** Nothing collides with the block (air, fluids, plants, fire, portals). */
        public Properties noCollision() { hasCollision = false; return this; }

        /** Placing a block puts it in this one's place (air, fluids, fire, snow, small plants). */
        public Properties replaceable() { replaceable = true; return this; }
    }
}
