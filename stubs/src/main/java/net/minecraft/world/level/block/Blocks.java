// Stand-in for Minecraft's Blocks (not the real class): the vanilla blocks the host's flat levels are made of and the mods name.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    /** AIR */
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().noCollision().replaceable()) {
        // Air is marked here by overriding isAir on the block, whereas vanilla marks it on the
        // block's properties and reads it from each state.
        @Override
        public boolean isAir() { return true; }
    });
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60913_(1.5F, 6.0F).m_60999_()));
    /** GRANITE */
    public static final Block f_50122_ = register("granite", new Block(rock(1.5F, 6.0F)));
    /** DIORITE */
    public static final Block f_50228_ = register("diorite", new Block(rock(1.5F, 6.0F)));
    /** ANDESITE */
    public static final Block f_50334_ = register("andesite", new Block(rock(1.5F, 6.0F)));
    /** COARSE_DIRT */
    public static final Block f_50546_ = register("coarse_dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** COBBLESTONE */
    public static final Block f_50652_ = register("cobblestone", new Block(rock(2.0F, 6.0F)));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(unbreakable()));
    /** WATER */
    public static final Block f_49990_ = register("water", fluid(Fluids.f_76193_));
    /** LAVA */
    public static final Block f_49991_ = register("lava", fluid(Fluids.f_76195_));
    /** GLASS */
    public static final Block f_50058_ = register("glass", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60955_()));
    /** DEAD_BUSH */
    public static final Block f_50036_ = register("dead_bush", new BushBlock(plant()));
    /** IRON_BLOCK */
    public static final Block f_50075_ = register("iron_block", new Block(rock(5.0F, 6.0F)));
    /** REDSTONE_BLOCK (the full-bright beacon band of PRAETOR's drop pods and shells) */
    public static final Block f_50330_ = register("redstone_block", new Block(rock(5.0F, 6.0F)));
    /** BLACK_CONCRETE (the fins of PRAETOR's shells) */
    public static final Block f_50505_ = register("black_concrete", new Block(rock(1.8F, 1.8F)));
    /** OBSIDIAN */
    public static final Block f_50080_ = register("obsidian", new Block(rock(50.0F, 1200.0F)));
    /** FIRE: stays only on a block whose top is solid */
    public static final Block f_50083_ = register("fire", new Block(plant()) {
        // Fire stays here only when the block below passes the check on the next line, whereas
        // vanilla fire also stays in open air beside a flammable block.
        @Override
        public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
            BlockPos below = pos.m_7495_();
            return level.m_8055_(below).m_60838_(level, below);
        }
    });
    /** CHEST */
    public static final Block f_50087_ = register("chest", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.5F, 2.5F).m_60955_()));
    /** SNOW: one layer of snow, walked through and replaced by what is placed there */
    public static final Block f_50125_ = register("snow", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.1F, 0.1F).noCollision().replaceable()));
    /** PUMPKIN */
    public static final Block f_50133_ = register("pumpkin", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.0F, 1.0F)));
    /** BASALT */
    public static final Block f_50137_ = register("basalt", new Block(rock(1.25F, 4.2F)));
    /** NETHER_PORTAL */
    public static final Block f_50142_ = register("nether_portal", new Block(unbreakable().noCollision().m_60955_()));
    /** BROWN_MUSHROOM_BLOCK */
    public static final Block f_50180_ = register("brown_mushroom_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.2F, 0.2F)));
    /** RED_MUSHROOM_BLOCK */
    public static final Block f_50181_ = register("red_mushroom_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.2F, 0.2F)));
    /** MUSHROOM_STEM */
    public static final Block f_50182_ = register("mushroom_stem", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.2F, 0.2F)));
    /** MELON */
    public static final Block f_50186_ = register("melon", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.0F, 1.0F)));
    /** VINE */
    public static final Block f_50191_ = register("vine", new Block(plant().m_60913_(0.2F, 0.2F)));
    /** STONE_BRICKS */
    public static final Block f_50222_ = register("stone_bricks", new Block(rock(1.5F, 6.0F)));
    /** END_PORTAL */
    public static final Block f_50257_ = register("end_portal", new Block(unbreakable().noCollision().m_60955_()));
    /** END_PORTAL_FRAME */
    public static final Block f_50258_ = register("end_portal_frame", new Block(unbreakable()));
    /** COMMAND_BLOCK */
    public static final Block f_50272_ = register("command_block", new Block(unbreakable()));
    /** BARRIER */
    public static final Block f_50375_ = register("barrier", new Block(unbreakable().m_60955_()));
    /** REPEATING_COMMAND_BLOCK */
    public static final Block f_50447_ = register("repeating_command_block", new Block(unbreakable()));
    /** CHAIN_COMMAND_BLOCK */
    public static final Block f_50448_ = register("chain_command_block", new Block(unbreakable()));
    /** MAGMA_BLOCK */
    public static final Block f_50450_ = register("magma_block", new Block(rock(0.5F, 0.5F)));
    /** STRUCTURE_BLOCK */
    public static final Block f_50677_ = register("structure_block", new Block(unbreakable()));
    /** JIGSAW */
    public static final Block f_50678_ = register("jigsaw", new Block(unbreakable()));
    /** NETHERITE_BLOCK */
    public static final Block f_50721_ = register("netherite_block", new Block(rock(50.0F, 1200.0F)));
    /** ANCIENT_DEBRIS */
    public static final Block f_50722_ = register("ancient_debris", new Block(rock(30.0F, 1200.0F)));
    /** CRYING_OBSIDIAN */
    public static final Block f_50723_ = register("crying_obsidian", new Block(rock(50.0F, 1200.0F)));
    /** BLACKSTONE */
    public static final Block f_50730_ = register("blackstone", new Block(rock(1.5F, 6.0F)));
    /** LIGHT: an invisible light source that nothing collides with */
    public static final Block f_152480_ = register("light", new Block(unbreakable().noCollision().replaceable().m_60955_().m_60953_(state -> 15)));
    /** TUFF */
    public static final Block f_152496_ = register("tuff", new Block(rock(1.5F, 6.0F)));
    /** CALCITE */
    public static final Block f_152497_ = register("calcite", new Block(rock(0.75F, 0.75F)));
    /** TINTED_GLASS */
    public static final Block f_152498_ = register("tinted_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60955_()));
    /** DEEPSLATE */
    public static final Block f_152550_ = register("deepslate", new Block(rock(3.0F, 6.0F)));
    /** COBBLED_DEEPSLATE */
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(rock(3.5F, 6.0F)));
    /** DEEPSLATE_TILES */
    public static final Block f_152559_ = register("deepslate_tiles", new Block(rock(3.5F, 6.0F)));
    /** DEEPSLATE_BRICKS */
    public static final Block f_152589_ = register("deepslate_bricks", new Block(rock(3.5F, 6.0F)));
    /** SMOOTH_BASALT */
    public static final Block f_152597_ = register("smooth_basalt", new Block(rock(1.25F, 4.2F)));
    /** REINFORCED_DEEPSLATE */
    public static final Block f_220863_ = register("reinforced_deepslate", new Block(rock(55.0F, 1200.0F)));

    /** FURNACE: its block entity ticks */
    public static final Block FURNACE = register("furnace", new TickerBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60913_(3.5F, 3.5F).m_60999_(), () -> BlockEntityType.FURNACE));
    /** HOPPER: its block entity ticks */
    public static final Block HOPPER = register("hopper", new TickerBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60913_(3.0F, 4.8F).m_60999_(), () -> BlockEntityType.HOPPER));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(name), block);
    }

    /** Stone-like: mined with a pickaxe. */
    private static BlockBehaviour.Properties rock(float destroy, float resistance) {
        // Every block built from these properties gets the stone map colour, unlike vanilla, where
        // granite, diorite, the iron block, the magma block and others have colours of their own.
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(destroy, resistance).m_60999_();
    }

    /** Never broken by players or explosions (destroy time -1). */
    private static BlockBehaviour.Properties unbreakable() {
        return BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F);
    }

    /** Walked through and replaced by what is placed there: small plants and fire. */
    private static BlockBehaviour.Properties plant() {
        // Fire built from these properties gives no light, whereas vanilla fire has light level
        // 15.
        return BlockBehaviour.Properties.m_284310_().noCollision().replaceable().m_60955_();
    }

    /** A block full of a fluid. */
    private static Block fluid(Fluid fluid) {
        return new Block(BlockBehaviour.Properties.m_284310_().m_60913_(100.0F, 100.0F).noCollision().replaceable().m_60955_()) {
            // Every state of these blocks gives the fluid's default state, whereas vanilla's
            // liquid blocks work out the fluid state from their level property.
            @Override
            public FluidState fluidState(BlockState state) { return fluid.defaultState(); }
        };
    }
}
