// Stand-in for Minecraft's CropBlock (not the real class): a crop that grows on farmland; the stand-in has none of these, so mods only test for the class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CropBlock extends BushBlock {
    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
