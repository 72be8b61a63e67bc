/*
 * Builds the mod when the loader constructs it. It logs the build id, attaches the content and
 * ordnance registrations to the mod event bus, and sets up two network channels. It then
 * subscribes a fixed list of singleton handlers to the Forge game bus. Lifecycle and registry work
 * goes through the mod bus, while gameplay handlers go on the game bus, and each handler's own
 * annotated methods decide which game events it reacts to.
 */
package net.dorvavan.ffbox;

import com.mojang.logging.LogUtils;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.citadel.CitadelEncounter;
import net.dorvavan.ffbox.common.combat.FrontierAgeScaling;
import net.dorvavan.ffbox.common.nemesis.AlbedoGuide;
import net.dorvavan.ffbox.common.nemesis.NemesisCampaignEventBridge;
import net.dorvavan.ffbox.common.nemesis.NemesisCombatantManager;
import net.dorvavan.ffbox.common.nemesis.NemesisDefenseManager;
import net.dorvavan.ffbox.common.nemesis.NemesisGalaxyMapBridge;
import net.dorvavan.ffbox.common.nemesis.NemesisOrbitCommand;
import net.dorvavan.ffbox.common.nemesis.NemesisOrbitManager;
import net.dorvavan.ffbox.common.nemesis.NemesisPlanetaryAnnihilationManager;
import net.dorvavan.ffbox.common.nemesis.NemesisPlatformPlacementManager;
import net.dorvavan.ffbox.common.nemesis.NemesisSectorHeatManager;
import net.dorvavan.ffbox.common.performance.BlockEntityTickerLeakGuard;
import net.dorvavan.ffbox.common.praetor.PraetorCombat;
import net.dorvavan.ffbox.common.praetor.PraetorCombatNetwork;
import net.dorvavan.ffbox.common.praetor.PraetorEncounter;
import net.dorvavan.ffbox.common.praetor.PraetorOffenses;
import net.dorvavan.ffbox.common.praetor.PraetorOrdnance;
import net.dorvavan.ffbox.common.praetor.PraetorWarium;
import net.dorvavan.ffbox.common.tower.TowerTestController;
import net.dorvavan.ffbox.common.tpa.FFTpaManager;
import net.dorvavan.ffbox.network.FFBoxNetwork;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * FFBox main mod class: registers content, networking and event handlers.
 * <p>
 * The mod-id is {@code ffbox}.
 */
@Mod(FFBox.MODID)
public class FFBox {

    public static final String MODID = "ffbox";

    /** Build identifier, logged at startup. */
    public static final String BUILD_ID = "1.4.27-praetor-dev";

    private static final Logger LOGGER = LogUtils.getLogger();

    public FFBox() {
        LOGGER.info("Loading FFBox {}", BUILD_ID);
        // The mod bus carries loading and registry events; it has to be handed to the
        // registrations during construction so they receive those events when they fire.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        FFContent.register(modBus);
        PraetorOrdnance.TYPES.register(modBus);
        // Both channel setups run in the constructor, so packet types exist before any connection
        // is made.
        PraetorCombatNetwork.register();
        FFBoxNetwork.register();
        // Passing an instance rather than a class subscribes that object's non-static
        // @SubscribeEvent methods, so each INSTANCE keeps its own state across events.
        MinecraftForge.EVENT_BUS.register(FFTpaManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisOrbitManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisPlatformPlacementManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisDefenseManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisGalaxyMapBridge.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisPlanetaryAnnihilationManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisOrbitCommand.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisSectorHeatManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisCombatantManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NemesisCampaignEventBridge.INSTANCE);
        MinecraftForge.EVENT_BUS.register(AlbedoGuide.INSTANCE);
        MinecraftForge.EVENT_BUS.register(FrontierAgeScaling.INSTANCE);
        MinecraftForge.EVENT_BUS.register(BlockEntityTickerLeakGuard.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TowerTestController.INSTANCE);
        MinecraftForge.EVENT_BUS.register(CitadelEncounter.INSTANCE);
        MinecraftForge.EVENT_BUS.register(PraetorEncounter.INSTANCE);
        MinecraftForge.EVENT_BUS.register(PraetorCombat.INSTANCE);
        MinecraftForge.EVENT_BUS.register(PraetorWarium.INSTANCE);
        MinecraftForge.EVENT_BUS.register(PraetorOffenses.INSTANCE);
    }
}
