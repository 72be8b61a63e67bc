// Stand-in for Minecraft's FluidTags (not the real class): the vanilla fluid tags the mods check.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    private FluidTags() {}

    /** WATER */
    public static final TagKey<net.minecraft.world.level.material.Fluid> f_13131_ =
            TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("water")).with("water");
}
