// Stand-in for Minecraft's GrowingPlantBlock (not the real class): a plant that grows into a column, such as kelp or weeping vines; the stand-in has none of these, so mods only test for the class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class GrowingPlantBlock extends Block {
    protected GrowingPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
