// Stand-in for Minecraft's BlockTags (not the real class): the vanilla block tags the mods check, holding the stand-in's vanilla blocks that belong there.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** FLOWERS */
    public static final TagKey<Block> f_13041_ = create("flowers");
    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld").with("stone", "granite", "diorite", "andesite", "tuff", "deepslate");
    /** CROPS */
    public static final TagKey<Block> f_13073_ = create("crops");
    /** IMPERMEABLE */
    public static final TagKey<Block> f_13089_ = create("impermeable").with("glass", "tinted_glass");
    /** SAPLINGS */
    public static final TagKey<Block> f_13104_ = create("saplings");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create("logs");
    /** STONE_ORE_REPLACEABLES */
    public static final TagKey<Block> f_144266_ = create("stone_ore_replaceables").with("stone", "granite", "diorite", "andesite");
    /** DEEPSLATE_ORE_REPLACEABLES */
    public static final TagKey<Block> f_144267_ = create("deepslate_ore_replaceables").with("deepslate", "tuff");
    /** REPLACEABLE_BY_TREES */
    public static final TagKey<Block> f_278411_ = create("replaceable_by_trees").with("#minecraft:leaves", "dead_bush", "vine");

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}
