/*
 * Queues all of the mod's content in seven deferred registers, one per registry kind, all in the
 * ffbox namespace. Each public field is a RegistryObject handle that exists as soon as the class
 * loads, but its get() only resolves after Forge has run that registry's event. For that reason,
 * any supplier that needs another entry (a block item, a block entity type, a fluid) calls get()
 * inside its lambda. Nothing here reaches the game until register(modBus) hooks the registers to
 * the mod bus. Each fluid comes as a source and a flowing pair that point at each other and at
 * their FluidType through the small helpers at the end.
 */
package net.dorvavan.ffbox.common;

import java.util.function.Supplier;

import net.dorvavan.ffbox.common.block.HellstarEngineBlock;
import net.dorvavan.ffbox.common.block.NemesisCountermeasureBlock;
import net.dorvavan.ffbox.common.block.NemesisSeaMineBlock;
import net.dorvavan.ffbox.common.block.WatchConsoleBlock;
import net.dorvavan.ffbox.common.blockentity.HellstarEngineBlockEntity;
import net.dorvavan.ffbox.common.blockentity.NemesisCountermeasureBlockEntity;
import net.dorvavan.ffbox.common.blockentity.NemesisSeaMineBlockEntity;
import net.dorvavan.ffbox.common.blockentity.WatchConsoleBlockEntity;
import net.dorvavan.ffbox.common.item.MobCapsuleItem;
import net.dorvavan.ffbox.common.item.OathbreakersHeartItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every block, item, block entity type, fluid, effect and sound of ffbox. Entries are only queued
 * here; they exist once register(modBus) has hooked the registers to the mod bus and the registry
 * events have run.
 */
public final class FFContent {
    /**
     * A register only records names and suppliers here; no block, item or sound object is built
     * until Forge's matching registry event calls the suppliers.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "ffbox");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ffbox");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "ffbox");
    private static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "ffbox");
    private static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(ForgeRegistries.FLUIDS, "ffbox");
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "ffbox");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "ffbox");

    /**
     * Strength 50 to break and 1200 blast resistance; block() also registers an item under the
     * same name that places it.
     */
    public static final RegistryObject<Block> HELLSTAR_ENGINE = block("hellstar_engine",
            () -> new HellstarEngineBlock(BlockBehaviour.Properties.m_284310_().m_60913_(50.0F, 1200.0F)));
    /** The marker the engine places above itself; it glows and is drawn cut out. */
    public static final RegistryObject<Block> EXPLODING_STAR = block("exploding_star",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60953_(state -> 15).m_60955_()));
    /**
     * Breaks quickly (3) and has low blast resistance (6), unlike the engine and the reinforced
     * concrete.
     */
    public static final RegistryObject<Block> NEMESIS_SEA_MINE = block("nemesis_sea_mine",
            () -> new NemesisSeaMineBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F)));
    /**
     * The jammer and the decoy share one block class and the same countermeasure() properties;
     * only their registry names set them apart, and the shared block entity type below is bound to
     * both.
     */
    public static final RegistryObject<Block> NEMESIS_SIGNAL_JAMMER = block("nemesis_signal_jammer",
            () -> new NemesisCountermeasureBlock(countermeasure()));
    public static final RegistryObject<Block> NEMESIS_SIGNAL_DECOY = block("nemesis_signal_decoy",
            () -> new NemesisCountermeasureBlock(countermeasure()));
    /**
     * Strength 4, resistance 12 and no occlusion, so faces of neighbouring blocks behind it are
     * still drawn.
     */
    public static final RegistryObject<Block> WATCH_CONSOLE = block("watch_console",
            () -> new WatchConsoleBlock(BlockBehaviour.Properties.m_284310_().m_60913_(4.0F, 12.0F).m_60955_()));
    /**
     * Strength 25 and resistance 1200, and it only drops when mined with the correct tool.
     */
    public static final RegistryObject<Block> REINFORCED_CONCRETE = block("reinforced_concrete",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(25.0F, 1200.0F).m_60999_()));

    /**
     * The builder lambda runs during the block entity type event, after blocks are registered, so
     * HELLSTAR_ENGINE.get() resolves there; calling it at field initialisation would fail because
     * the block does not exist yet. build is given null, meaning no data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<HellstarEngineBlockEntity>> HELLSTAR_ENGINE_BE =
            BLOCK_ENTITIES.register("hellstar_engine_be", () -> BlockEntityType.Builder
                    .m_155273_(HellstarEngineBlockEntity::new, HELLSTAR_ENGINE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<WatchConsoleBlockEntity>> WATCH_CONSOLE_BE =
            BLOCK_ENTITIES.register("watch_console_be", () -> BlockEntityType.Builder
                    .m_155273_(WatchConsoleBlockEntity::new, WATCH_CONSOLE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<NemesisSeaMineBlockEntity>> NEMESIS_SEA_MINE_BE =
            BLOCK_ENTITIES.register("nemesis_sea_mine_be", () -> BlockEntityType.Builder
                    .m_155273_(NemesisSeaMineBlockEntity::new, NEMESIS_SEA_MINE.get()).m_58966_(null));
    /** One type for both blocks; the block entity reads its mode from the block it stands in. */
    public static final RegistryObject<BlockEntityType<NemesisCountermeasureBlockEntity>> NEMESIS_COUNTERMEASURE_BE =
            BLOCK_ENTITIES.register("nemesis_countermeasure_be", () -> BlockEntityType.Builder
                    .m_155273_(NemesisCountermeasureBlockEntity::new, NEMESIS_SIGNAL_JAMMER.get(), NEMESIS_SIGNAL_DECOY.get())
                    .m_58966_(null));

    /**
     * A FluidType with default properties; both cfoam fluids reach it through cfoam().
     */
    public static final RegistryObject<FluidType> CFOAM_TYPE =
            FLUID_TYPES.register("cfoam", () -> new FluidType(FluidType.Properties.create()));
    /**
     * cfoam() must run inside the supplier. Static fields are set in textual order, so
     * FLOWING_CFOAM is still null while this line is being initialised, but it is set by the time
     * Forge calls the supplier.
     */
    public static final RegistryObject<Fluid> CFOAM = FLUIDS.register("cfoam", () -> new ForgeFlowingFluid.Source(cfoam()));
    public static final RegistryObject<Fluid> FLOWING_CFOAM =
            FLUIDS.register("flowing_cfoam", () -> new ForgeFlowingFluid.Flowing(cfoam()));
    /**
     * Same pattern for storm ichor: a default FluidType plus a source and flowing pair linked
     * through stormIchor().
     */
    public static final RegistryObject<FluidType> STORM_ICHOR_TYPE =
            FLUID_TYPES.register("storm_ichor", () -> new FluidType(FluidType.Properties.create()));
    public static final RegistryObject<Fluid> STORM_ICHOR =
            FLUIDS.register("storm_ichor", () -> new ForgeFlowingFluid.Source(stormIchor()));
    public static final RegistryObject<Fluid> FLOWING_STORM_ICHOR =
            FLUIDS.register("flowing_storm_ichor", () -> new ForgeFlowingFluid.Flowing(stormIchor()));

    /**
     * A plain item with default properties; no behaviour is attached to it here.
     */
    public static final RegistryObject<Item> ANNIHILATION_CORE =
            ITEMS.register("annihilation_core", () -> new Item(new Item.Properties()));
    /**
     * Both items are built with no-argument constructors, so any properties they have come from
     * their own classes.
     */
    public static final RegistryObject<Item> MOB_CAPSULE = ITEMS.register("mob_capsule", MobCapsuleItem::new);
    public static final RegistryObject<Item> OATHBREAKERS_HEART = ITEMS.register("oathbreakers_heart", OathbreakersHeartItem::new);

    /** Granted by the Oathbreaker's Heart; it only marks the stand (the item adds the real effects). */
    public static final RegistryObject<MobEffect> LAST_STAND =
            EFFECTS.register("last_stand", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x8B1A1A) {});

    /**
     * Each sound() call registers a SoundEvent whose id equals its registry name, so the matching
     * sounds.json keys must use the same paths.
     */
    public static final RegistryObject<SoundEvent> CITADEL_BEAM_SCORE = sound("citadel_beam_score");
    public static final RegistryObject<SoundEvent> HELLSTAR_ENGINE_SOUND = sound("hellstar_engine_sound");
    public static final RegistryObject<SoundEvent> LAST_STAND_SOUND_EFFECT = sound("last_stand_sound_effect");
    public static final RegistryObject<SoundEvent> LAST_STAND_MUSIC = sound("last_stand_music");
    public static final RegistryObject<SoundEvent> NEMESIS_SECTOR_PING = sound("nemesis_sector_ping");
    public static final RegistryObject<SoundEvent> NEMESIS_TRACE_RISE = sound("nemesis_trace_rise");
    public static final RegistryObject<SoundEvent> NEMESIS_SPOTTED_STING = sound("nemesis_spotted_sting");
    public static final RegistryObject<SoundEvent> NEMESIS_LOCK_ALARM = sound("nemesis_lock_alarm");
    public static final RegistryObject<SoundEvent> NEMESIS_LOCK_CONVERGE = sound("nemesis_lock_converge");
    public static final RegistryObject<SoundEvent> NEMESIS_ESCALATION_MUSIC = sound("nemesis_escalation_music");
    /** PRAETOR looks this one up by its id, ffbox:nemesis.escalation_alarm. */
    public static final RegistryObject<SoundEvent> NEMESIS_ESCALATION_ALARM = sound("nemesis.escalation_alarm");
    public static final RegistryObject<SoundEvent> NEMESIS_TARGET_LOST = sound("nemesis_target_lost");
    public static final RegistryObject<SoundEvent> NEMESIS_AWAKEN_INTRO = sound("nemesis_awaken_intro");
    public static final RegistryObject<SoundEvent> NEMESIS_SCAN_AMBIENCE_FAR = sound("nemesis_scan_ambience_far");
    public static final RegistryObject<SoundEvent> NEMESIS_SCAN_AMBIENCE_MID = sound("nemesis_scan_ambience_mid");
    public static final RegistryObject<SoundEvent> NEMESIS_SCAN_AMBIENCE_NEAR = sound("nemesis_scan_ambience_near");
    public static final RegistryObject<SoundEvent> NEMESIS_FLYING_ABOVE_FAR = sound("nemesis_flying_above_far");
    public static final RegistryObject<SoundEvent> NEMESIS_FLYING_ABOVE_MID = sound("nemesis_flying_above_mid");
    public static final RegistryObject<SoundEvent> NEMESIS_FLYING_ABOVE_NEAR = sound("nemesis_flying_above_near");
    public static final RegistryObject<SoundEvent> NEMESIS_ALERT_MUSIC = sound("nemesis_alert_music");
    public static final RegistryObject<SoundEvent> NEMESIS_COVER_IMPACT = sound("nemesis_cover_impact");

    private FFContent() {
    }

    /** Hooks every register to the mod bus; Forge fills them at its registry events. */
    public static void register(IEventBus modBus) {
        // The order of these calls does not decide registration order; Forge fires its registry
        // events in its own order, with blocks before items and block entity types, and the lazy
        // get() calls above rely on that.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        EFFECTS.register(modBus);
        SOUNDS.register(modBus);
    }

    /**
     * Builds an id in the ffbox namespace, e.g. id("nemesis_sector_ping") gives
     * ffbox:nemesis_sector_ping; sound() uses it so an event's id matches its registry name.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation("ffbox", path);
    }

    /** A block and, under the same id, the item that places it. */
    private static RegistryObject<Block> block(String name, Supplier<Block> block) {
        // The block is registered first so its handle can be captured by the item supplier on the
        // next line.
        RegistryObject<Block> entry = BLOCKS.register(name, block);
        // entry.get() only runs when the item event fires, and the block exists by then;
        // "watch_console", for example, yields both the ffbox:watch_console block and the item of
        // that name.
        ITEMS.register(name, () -> new BlockItem(entry.get(), new Item.Properties()));
        return entry;
    }

    /** The lamp on the jammer and the decoy lights up while a charge keeps it running. */
    private static BlockBehaviour.Properties countermeasure() {
        // Strength 5 and resistance 6; light level 10 while LIT is true, else 0. The light
        // function is applied to each state of the block, and a state without LIT makes getValue
        // fail, so these properties only suit blocks that declare LIT, as
        // NemesisCountermeasureBlock does.
        return BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 6.0F)
                .m_60953_(state -> state.m_61143_(NemesisCountermeasureBlock.LIT) ? 10 : 0);
    }

    /**
     * Each call builds a fresh Properties, so the source and flowing fluids each hold their own
     * instance naming the type and both fluids.
     */
    private static ForgeFlowingFluid.Properties cfoam() {
        return new ForgeFlowingFluid.Properties(CFOAM_TYPE, CFOAM, FLOWING_CFOAM);
    }

    private static ForgeFlowingFluid.Properties stormIchor() {
        return new ForgeFlowingFluid.Properties(STORM_ICHOR_TYPE, STORM_ICHOR, FLOWING_STORM_ICHOR);
    }

    /**
     * Registers a variable-range event, whose audible distance grows with the volume it is played
     * at rather than being fixed.
     */
    private static RegistryObject<SoundEvent> sound(String path) {
        return SOUNDS.register(path, () -> SoundEvent.m_262824_(id(path)));
    }
}
