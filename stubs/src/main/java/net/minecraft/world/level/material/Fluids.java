// Stand-in for Minecraft's Fluids (not the real class): the vanilla fluids the host's blocks hold.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    private Fluids() {}

    /** EMPTY */
    public static final Fluid f_76191_ = register("empty");
    /** WATER */
    public static final Fluid f_76193_ = register("water");
    /** LAVA */
    public static final Fluid f_76195_ = register("lava");

    private static Fluid register(String name) {
        return BuiltInRegistries.f_257020_.register(new ResourceLocation(name), new Fluid());
    }
}
