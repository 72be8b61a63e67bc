/*
 * Fixes the location and shape of the Nemesis platform as one constant record, CANONICAL, and
 * derives the core block position and the footprint centre from its anchor. The static accessors
 * all read CANONICAL, so callers get plain ints and strings without holding the record.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Canonical description of the in-world Nemesis platform: its dimension,
 * anchor, core block offset and structure size.
 */
public record NemesisPlatformDefinition(
        ResourceKey<Level> dimension,
        BlockPos anchor,
        BlockPos coreOffset,
        ResourceLocation coreBlock,
        int sizeX,
        int sizeY,
        int sizeZ
) {
    /**
     * The anchor is an absolute block position in the given dimension, while the core offset is
     * relative to the anchor; the structure is 192 by 220 by 192 blocks.
     */
    public static final NemesisPlatformDefinition CANONICAL = new NemesisPlatformDefinition(
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("cosmos", "solar_system")),
            new BlockPos(-23932, 1209, 4915),
            new BlockPos(98, 68, 103),
            new ResourceLocation("mekanism", "elite_energy_cube"),
            192, 220, 192
    );

    /**
     * Combines anchor with coreOffset through m_121955_, so moving the anchor moves the core with
     * it.
     */
    public BlockPos corePosition() {
        return anchor.m_121955_(coreOffset);
    }

    /**
     * Passes half of sizeX and sizeZ (96 and 96 for CANONICAL) and 0 in Y; integer division floors
     * odd sizes.
     */
    public BlockPos footprintCenter() {
        return anchor.m_7918_(sizeX / 2, 0, sizeZ / 2);
    }

    /**
     * Reads CANONICAL only, never the record it might be called through.
     */
    public static String dimensionId() {
        return CANONICAL.dimension.m_135782_().toString();
    }

    public static int anchorX() { return CANONICAL.anchor.m_123341_(); }
    public static int anchorY() { return CANONICAL.anchor.m_123342_(); }
    public static int anchorZ() { return CANONICAL.anchor.m_123343_(); }
    public static int coreOffsetX() { return CANONICAL.coreOffset.m_123341_(); }
    public static int coreOffsetY() { return CANONICAL.coreOffset.m_123342_(); }
    public static int coreOffsetZ() { return CANONICAL.coreOffset.m_123343_(); }
    public static int coreX() { return CANONICAL.corePosition().m_123341_(); }
    public static int coreY() { return CANONICAL.corePosition().m_123342_(); }
    public static int coreZ() { return CANONICAL.corePosition().m_123343_(); }
    public static String coreBlockId() { return CANONICAL.coreBlock.toString(); }
    public static int structureSizeX() { return CANONICAL.sizeX; }
    public static int structureSizeY() { return CANONICAL.sizeY; }
    public static int structureSizeZ() { return CANONICAL.sizeZ; }
}
