// Stand-in for Minecraft's Blocks (not the real class): the vanilla blocks the host's flat levels are made of.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    /** AIR */
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_()) {
        @Override
        public boolean isAir() { return true; }
    });
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60913_(1.5F, 6.0F).m_60999_()));

    /** FURNACE: its block entity ticks */
    public static final Block FURNACE = register("furnace", new TickerBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60913_(3.5F, 3.5F).m_60999_(), () -> BlockEntityType.FURNACE));
    /** HOPPER: its block entity ticks */
    public static final Block HOPPER = register("hopper", new TickerBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60913_(3.0F, 4.8F).m_60999_(), () -> BlockEntityType.HOPPER));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(name), block);
    }
}
