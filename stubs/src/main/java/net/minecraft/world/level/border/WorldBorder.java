// Stand-in for Minecraft's WorldBorder (not the real class): the square edge of a level (the default, 29,999,984 blocks out from 0, 0).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double centerX = 0, centerZ = 0, size = 5.9999968E7;

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        double half = size / 2;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }
}
