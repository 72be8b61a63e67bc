// Stand-in for Minecraft's DoorBlock (not the real class): a door that opens and closes; the stand-in has none of these, so mods only test for the class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DoorBlock extends Block {
    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
