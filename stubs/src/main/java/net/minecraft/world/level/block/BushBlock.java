// Stand-in for Minecraft's BushBlock (not the real class): a plant that stands on the ground, such as the dead bush.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
