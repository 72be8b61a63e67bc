package net.dorvavan.ffbox.mixin;

import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelTimeAccess;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(LevelTimeAccess.class)
public interface LevelTimeAccessMixin {
    /**
     * Computes the time of day on the vanilla curve, adding the partial tick
     * to the day time when the dimension has no fixed time.
     *
     * @reason Interpolate the time of day with the partial tick.
     */
    @Overwrite
    default float m_46942_(float partialTick) {
        LevelTimeAccess level = (LevelTimeAccess) this;
        DimensionType dimension = level.m_6042_();
        // A fixed dimension time ignores the partial tick, so the value does not move between
        // ticks.
        double dayTime = dimension.f_63854_().isPresent()
                ? (double) dimension.f_63854_().getAsLong()
                : (double) level.m_8044_() + partialTick;
        // For a day time of 18000, the argument is 18000 / 24000 - 0.25 = 0.5.
        double dragged = Mth.m_14185_(dayTime / 24000.0 - 0.25);
        double cosine = 0.5 - Math.cos(dragged * Math.PI) / 2.0;
        // Blends the linear value (weight 2) with the cosine curve (weight 1). For dragged 0.5,
        // cosine is 0.5 and the result is (1.0 + 0.5) / 3 = 0.5.
        double phaseTime = (dragged * 2.0 + cosine) / 3.0;
        return (float) phaseTime;
    }
}
