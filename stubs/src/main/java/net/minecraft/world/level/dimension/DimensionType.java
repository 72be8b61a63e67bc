// Stand-in for Minecraft's DimensionType (not the real record): what sets a dimension apart; here only its fixed time of day, if it has one.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/** @param f_63854_ fixedTime: the day time the sky always shows (the nether's and the end's), or empty where days pass */
public record DimensionType(OptionalLong f_63854_) {
}
