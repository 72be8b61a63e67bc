// Stand-in for Minecraft's FluidState (not the real class): the fluid a block holds, if any.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean m_76178_() { return fluid == Fluids.f_76191_; }

    /** is: whether the fluid is in a fluid tag */
    public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(BuiltInRegistries.f_257020_.m_7981_(fluid)); }
}
