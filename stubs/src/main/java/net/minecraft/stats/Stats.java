// Stand-in for Minecraft's Stats (not the real class): the statistics the mods read.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("minecraft:custom");
    /** DEATHS */
    public static final ResourceLocation f_12935_ = new ResourceLocation("deaths");

    private Stats() {}
}
