// Stand-in for Minecraft's CreativeModeTabs (not the real class): the keys of the vanilla creative tabs.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    /** FUNCTIONAL_BLOCKS */
    public static final ResourceKey<CreativeModeTab> f_256791_ = register("functional_blocks");

    private static ResourceKey<CreativeModeTab> register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        BuiltInRegistries.f_279662_.register(id, new CreativeModeTab());
        return ResourceKey.m_135785_(Registries.f_279569_, id);
    }
}
