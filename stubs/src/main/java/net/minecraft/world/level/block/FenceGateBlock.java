// Stand-in for Minecraft's FenceGateBlock (not the real class): a fence gate that opens and closes; the stand-in has none of these, so mods only test for the class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
