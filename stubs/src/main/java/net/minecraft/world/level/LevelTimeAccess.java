// Stand-in for Minecraft's LevelTimeAccess (not the real interface): a level's day time and dimension type, and the time of day (the sun's place) worked out from them.
package net.minecraft.world.level;

import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

public interface LevelTimeAccess {
    /** dimensionType */
    DimensionType m_6042_();

    /** dayTime */
    long m_8044_();

    /**
     * getTimeOfDay: 0 at noon, 0.25 at sunset, 0.5 at midnight, on a curve that lingers in the day and night; a fixed
     * dimension time stands still. The partial tick is not used here (ffbox's LevelTimeAccessMixin adds it).
     */
    default float m_46942_(float partialTick) {
        double day = m_6042_().f_63854_().isPresent() ? m_6042_().f_63854_().getAsLong() : m_8044_();
        double linear = Mth.m_14185_(day / 24000.0 - 0.25);
        double cosine = 0.5 - Math.cos(linear * Math.PI) / 2.0;
        return (float) (linear * 2.0 + cosine) / 3.0F;
    }
}
