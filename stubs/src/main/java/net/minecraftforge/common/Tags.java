// Stand-in for Forge's Tags (not the real class): Forge's common tags the mods check, holding the stand-in's vanilla entries that belong there.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        private Blocks() {}

        /** forge:stone */
        public static final TagKey<Block> STONE = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", "stone"))
                .with("minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:andesite", "minecraft:deepslate", "minecraft:tuff");
    }
}
