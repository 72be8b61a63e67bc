// Stand-in for Minecraft's DirectionProperty (not the real class): a property whose values are directions.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    protected DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    /** create */
    public static DirectionProperty m_156021_(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }
}
