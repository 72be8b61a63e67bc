// Stand-in for Minecraft's LeavesBlock (not the real class): the leaves of a tree; the stand-in has none of these, so mods only test for the class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LeavesBlock extends Block {
    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
