// Stand-in for Minecraft's SpreadingSnowyDirtBlock (not the real class): ground that spreads over dirt, such as grass and mycelium; the stand-in has none of these, so mods only test for the class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class SpreadingSnowyDirtBlock extends Block {
    protected SpreadingSnowyDirtBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
