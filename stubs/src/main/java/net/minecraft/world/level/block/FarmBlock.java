// Stand-in for Minecraft's FarmBlock (not the real class): farmland, the tilled ground crops grow on; the stand-in has none of these, so mods only test for the class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FarmBlock extends Block {
    public FarmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
