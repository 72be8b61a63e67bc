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

    /** rotate */
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    /** mirror */
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    /** The settings a block is made with. */
    public static class Properties {
        MapColor mapColor = MapColor.f_283808_;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean requiresCorrectTool;
        boolean canOcclude = true;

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
    }
}
