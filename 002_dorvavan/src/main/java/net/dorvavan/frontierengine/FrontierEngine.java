/*
 * Mod entry point: the loader constructs this class, and its constructor registers content and a
 * creative-tab listener on the mod event bus, registers the network channel, and logs whether
 * Oculus is detected.
 */
package net.dorvavan.frontierengine;

import com.mojang.logging.LogUtils;

import net.dorvavan.frontierengine.compat.OculusCompat;
import net.dorvavan.frontierengine.content.FrontierContent;
import net.dorvavan.frontierengine.network.FrontierNetwork;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(FrontierEngine.MODID)
public class FrontierEngine {
    public static final String MODID = "frontierengine";
    public static final Logger LOGGER = LogUtils.getLogger();

    public FrontierEngine() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        FrontierContent.register(modBus);
        modBus.addListener(this::addCreativeItems);
        FrontierNetwork.register();
        LOGGER.info("[FrontierEngine] online. oculus={}", OculusCompat.oculusPresent());
    }

    /**
     * Runs once for each tab being built; the identity check on the tab key adds the projection
     * table item to one tab only. The item supplier is resolved here, when the event fires, not in
     * the constructor.
     */
    private void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256791_) {
            event.m_246326_((ItemLike) FrontierContent.CAMPAIGN_PROJECTION_TABLE_ITEM.get());
        }
    }
}
