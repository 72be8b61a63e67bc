/*
 * Client-only wiring on the mod bus. It registers renderers for the ordnance entity and two block
 * entities and loads three shaders. On client setup it installs the galaxy map sky provider and
 * sets block render layers. The fog and atmosphere shaders are optional: any failure is logged and
 * loading continues. The projected-light shader is required, so its failure escapes the handler.
 * Setup work is passed to enqueueWork because setup events run off the main thread, and render
 * layer and provider changes need to happen on it.
 */
package net.dorvavan.ffbox.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.dorvavan.ffbox.client.citadel.CitadelAtmosphere;
import net.dorvavan.ffbox.client.lighting.NemesisProjectedLightApi;
import net.dorvavan.ffbox.client.praetor.PraetorFog;
import net.dorvavan.ffbox.client.praetor.PraetorOrdnanceRenderer;
import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.dorvavan.ffbox.common.praetor.PraetorOrdnance;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side wiring: block-entity renderers, entity renderers, shaders, render layers, plus the galaxy map sky hook. */
@Mod.EventBusSubscriber(modid = "ffbox", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    private ClientSetup() { }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PraetorOrdnance.TYPE.get(), PraetorOrdnanceRenderer::new);
        event.registerBlockEntityRenderer(FFContent.HELLSTAR_ENGINE_BE.get(), HellstarEngineRenderer::new);
        event.registerBlockEntityRenderer(FFContent.WATCH_CONSOLE_BE.get(), FrontierConsoleRenderer::new);
    }

    @SubscribeEvent
    public static void registerShaders(net.minecraftforge.client.event.RegisterShadersEvent event) throws java.io.IOException {
        try {
            // The method reference receives the loaded instance so the fog code can use it later;
            // if loading throws, it is never called.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new net.minecraft.resources.ResourceLocation("ffbox", "praetor_fog"),
                            DefaultVertexFormat.f_85817_),
                    PraetorFog::shader);
        } catch (IOException | RuntimeException failure) {
            // Optional shader: a failure is logged and client startup continues.
            LogUtils.getLogger()
                    .warn("Optional PRAETOR depth fog unavailable", failure);
        }

        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new net.minecraft.resources.ResourceLocation("ffbox", "citadel_atmosphere"),
                            DefaultVertexFormat.f_85817_),
                    CitadelAtmosphere::shader);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger()
                    .warn("Optional Citadel terrain shader unavailable; sky effects remain enabled", failure);
        }

        // Required shader: failures propagate to the caller.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new net.minecraft.resources.ResourceLocation("ffbox", "nemesis_projected_light"),
                        DefaultVertexFormat.f_85817_),
                NemesisProjectedLightApi::setShader);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Recomputed on every call from the current Citadel state and elapsed time. The last
            // two flags are plain time comparisons: with impact 100000 and t 75000, t >= 70000
            // makes the first true.
            net.dorvavan.frontierengine.client.screen.GalaxyMapSkyEvent.setProvider(() -> {
                var s = net.dorvavan.ffbox.client.citadel.CitadelClient.state();
                double t = net.dorvavan.ffbox.client.citadel.CitadelClient.elapsed();
                return new net.dorvavan.frontierengine.client.screen.GalaxyMapSkyEvent.Signal(
                        s.visible(), (float) CitadelTimeline.approach(t, s.impact()),
                        (float) CitadelTimeline.beam(t, s.impact(), s.audioLead()),
                        (float) CitadelTimeline.deflection(t, s.impact()),
                        t >= s.impact() - 30_000L,
                        t >= CitadelTimeline.beamEnd(s.impact(), s.audioLead()));
            });
            // The exploding star renders cut out; the fluids render translucent.
            ItemBlockRenderTypes.setRenderLayer(FFContent.EXPLODING_STAR.get(), RenderType.m_110463_());
            // Both the source and flowing forms of each fluid need a layer; skipping the flowing
            // block would render it with the default layer.
            ItemBlockRenderTypes.setRenderLayer(FFContent.CFOAM.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(FFContent.FLOWING_CFOAM.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(FFContent.STORM_ICHOR.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(FFContent.FLOWING_STORM_ICHOR.get(), RenderType.m_110466_());
        });
    }
}
