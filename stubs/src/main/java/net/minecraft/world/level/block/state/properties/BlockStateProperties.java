// Stand-in for Minecraft's BlockStateProperties (not the real class): the shared block-state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    /** OPEN: whether a door, trapdoor or fence gate is open */
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156021_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
}
