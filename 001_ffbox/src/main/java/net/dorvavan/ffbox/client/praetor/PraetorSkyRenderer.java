/*
 * Subscribes to client events to draw the orbital ship scene and its screen effects. After the sky
 * stage, sky swaps in an orbital projection and far fog and draws the textured hull mesh back to
 * front. It then draws a second, untextured batch holding the PraetorScene effects, the bridge
 * aperture and the battery discharges, and its finally block restores the settings it changed.
 * flash and camera both read PraetorScene.screenFlash at the same elapsed time to tint the screen
 * and shake the view.
 */
package net.dorvavan.ffbox.client.praetor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.dorvavan.ffbox.client.citadel.CitadelAtmosphere;
import net.dorvavan.ffbox.client.citadel.CitadelClient;
import net.dorvavan.ffbox.client.citadel.CitadelProjection;
import net.dorvavan.ffbox.client.citadel.CitadelScene;
import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.dorvavan.ffbox.common.praetor.PraetorSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class PraetorSkyRenderer {
    /**
     * Indexed by Face.material(), so materials must stay within 0..2.
     */
    private static final ResourceLocation[] TEXTURES = {
            new ResourceLocation("minecraft:block/iron_block"), new ResourceLocation("minecraft:block/deepslate_tiles"),
            new ResourceLocation("minecraft:block/white_concrete")};
    /**
     * sky sorts these arrays in place every frame, so their order carries over and changes from
     * frame to frame.
     */
    private static final PraetorMesh.Face[] FAR = PraetorMesh.FAR.toArray(PraetorMesh.Face[]::new);
    private static final PraetorMesh.Face[] NEAR = PraetorMesh.NEAR.toArray(PraetorMesh.Face[]::new);

    private PraetorSkyRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sky(RenderLevelStageEvent event) {
        boolean end = Minecraft.m_91087_().f_91073_ != null && Minecraft.m_91087_().f_91073_.m_46472_().equals(Level.f_46430_);
        // conduit lets the end dimension draw even outside the sky, but only while the combat
        // report is fresh and its bridge flag is set.
        boolean conduit = end && PraetorCombatClient.fresh()
                && PraetorCombatClient.report().bridge();
        // Drawing happens only at AFTER_SKY and never while CitadelAtmosphere.shadowPass() is
        // true.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || (!PraetorClient.inSky() && !conduit)
                || CitadelAtmosphere.shadowPass()) return;
        PraetorSnapshot s = PraetorClient.state(); double t = PraetorClient.elapsed(); PoseStack pose = event.getPoseStack();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix()); VertexSorting sorting = RenderSystem.getVertexSorting();
        // Projection, sorting and fog are captured before any change so the finally block can put
        // them back even if drawing throws.
        float fogStart = RenderSystem.getShaderFogStart(); float fogEnd = RenderSystem.getShaderFogEnd(); pose.m_85836_();
        try {
            // The pose is turned by -heading and scaled by 1/256, and effects drawn through view
            // share this frame. Fog is pushed out to 20000..30000 so distant geometry is not
            // fogged away.
            RenderSystem.setProjectionMatrix(CitadelProjection.forOrbital(projection), sorting); pose.m_252781_(Axis.f_252436_.m_252977_(-s.heading()));
            pose.m_85841_(1.0f / 256.0f, 1.0f / 256.0f, 1.0f / 256.0f); RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.setShaderFogStart(20_000.0f); RenderSystem.setShaderFogEnd(30_000.0f);
            // Cull is off so faces show from both sides, and blending is on because the effect
            // quads fade to alpha 0.
            RenderSystem.disableCull(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); BufferBuilder b = Tesselator.m_85913_().m_85915_();
            Matrix4f view = pose.m_85850_().m_252922_(); var battery = PraetorCombatClient.scene();
            // recoil is the smallest flightAge among the tracks, or -1 when there are none.
            double recoil = battery.tracks().stream().mapToDouble(PraetorCombatClient::flightAge).min().orElse(-1.0);
            Matrix4f hull = PraetorBatteryScene.model(t, s.elevation(), PraetorCombatClient.aim(), battery.end(), recoil);
            hull = PraetorGasClient.stationModel(hull, s.heading());
            // model combines the view with the hull transform; depth() reads it to order the
            // faces.
            Matrix4f model = new Matrix4f(view).mul(hull);
            // The Cosmos solar system dimension uses the near mesh.
            boolean space = Minecraft.m_91087_().f_91073_.m_46472_().m_135782_().toString()
                    .equals("cosmos:solar_system");
            PraetorMesh.Face[] faces = space ? NEAR : FAR;
            // Depth test is off, so faces are drawn in model-view depth order.
            Arrays.sort(faces, Comparator.comparingDouble(f -> depth(f, model)));
            // Hull alpha fades in through smooth over the first 1500 of elapsed time.
            int alpha = (int) (255.0 * CitadelTimeline.smooth(0.0, 1_500.0, t)); var atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
            List<TextureAtlasSprite> sprites = Arrays.stream(TEXTURES).map(atlas).toList();
            RenderSystem.setShader(GameRenderer::m_172820_); RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            // With end set, no hull faces are written, but the begun buffer is still ended and
            // uploaded.
            if (!end) for (PraetorMesh.Face face : faces) {
                var sprite = sprites.get(face.material()); int color = face.color();
                // Material 2 is dimmed by the capacitor level late in the timeline.
                if (face.material() == 2 && t >= 48_000.0) {
                    // power runs from 0.08 at capacitor 0 to 1.0 at 100. Capacitor 50 gives 0.54,
                    // taking a channel of 200 down to 108.
                    float power = 0.08f + 0.92f * s.capacitor() / 100.0f;
                    color = ((int) (((color >> 16) & 0xff) * power) << 16)
                            | ((int) (((color >> 8) & 0xff) * power) << 8)
                            | (int) ((color & 0xff) * power);
                }
                // Corners 0 and 3 take one u edge of the sprite and corners 0 and 1 take one v
                // edge, so the whole sprite spans each quad.
                for (int i = 0; i < 4; i++) {
                    var v = b.m_252986_(model, face.xyz()[i * 3], face.xyz()[i * 3 + 1], face.xyz()[i * 3 + 2]);
                    v.m_7421_(i == 0 || i == 3 ? sprite.m_118409_() : sprite.m_118410_(), i < 2 ? sprite.m_118412_() : sprite.m_118411_());
                    v.m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, alpha).m_5752_();
                }
            }
            // The second batch uses an untextured format, matching the sink, which writes only
            // position and color. It uses view rather than the hull model because PraetorScene
            // computes scene positions itself.
            BufferUploader.m_231202_(b.m_231175_()); RenderSystem.setShader(GameRenderer::m_172811_);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            var sink = (CitadelScene.VertexSink) (p, color, a) -> b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, a).m_5752_();
            if (!end) PraetorScene.effects(sink, t, s.elevation(), CitadelClient.flash);
            var combat = PraetorCombatClient.report();
            // Enforcement time is game ticks plus partial tick divided by 20, separate from
            // elapsed. A pulse of -1 keeps the launch streak off, so only the aperture is drawn.
            if (PraetorCombatClient.fresh() && !combat.paused() && !s.paused())
                PraetorScene.enforcement(sink, ((double) Minecraft.m_91087_().f_91073_.m_46467_()
                        + event.getPartialTick()) / 20.0, s.elevation(), end, combat.bridge(), -1.0, 0, false);
            if (PraetorCombatClient.sceneFresh()) {
                double render = Minecraft.m_91087_().f_91073_.m_46467_() + event.getPartialTick();
                if (!end && battery.charging()) PraetorBatteryScene.charge(sink, hull, battery.charge(), render / 20.0);
                // Each discharge origin comes from a model rebuilt with aim 1.0 and recoil -1, not
                // the live hull. With end set, only tracks flagged end() draw, and they start at
                // the fixed aperture point.
                for (var track : battery.tracks()) {
                    if (end && !track.end()) continue;
                    Matrix4f firedModel = PraetorGasClient.stationModel(PraetorBatteryScene.model(t, s.elevation(), 1.0,
                            track.end(), -1.0), s.heading());
                    Vec3 origin = end ? new Vec3(0.0, 2_100.0, 1_500.0)
                            : PraetorBatteryScene.muzzle(firedModel, track.payload(), track.id());
                    PraetorBatteryScene.discharge(sink, origin, PraetorCombatClient.flightAge(track),
                            CitadelClient.flash, track.payload());
                }
            }
            // The effect batch may be empty when none of the conditions above held.
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            // Restores the saved projection and fog, pops the pose, and resets color, depth, cull
            // and blend for later stages.
            RenderSystem.setProjectionMatrix(projection, sorting); pose.m_85849_(); RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd); RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f); RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest(); RenderSystem.enableCull(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend();
        }
    }

    /**
     * Averages the four corners (12 floats, xyz each) and dots them with the matrix's z row,
     * leaving out translation. Translation adds the same amount to every face, so it cannot change
     * the order. The ascending sort puts the most negative view z first, which is the farthest
     * face for a camera looking down -z.
     */
    private static double depth(PraetorMesh.Face f, Matrix4f m) {
        float[] p = f.xyz();
        float x = (p[0] + p[3] + p[6] + p[9]) * 0.25f, y = (p[1] + p[4] + p[7] + p[10]) * 0.25f,
                z = (p[2] + p[5] + p[8] + p[11]) * 0.25f;

        return m.m02() * x + m.m12() * y + m.m22() * z;
    }

    /**
     * Tints the screen white with alpha 255·flash·screenFlash. With flash 1 the peak alpha is 30
     * at 45000 and 20 at 55000.
     */
    @SubscribeEvent
    public static void flash(RenderGuiEvent.Pre event) {
        if (!PraetorClient.inSky() || !PraetorClient.fresh() || PraetorClient.state().paused()) return;
        int a = (int) (255.0F * CitadelClient.flash * PraetorScene.screenFlash(PraetorClient.elapsed()));
        if (a > 0) { var w = Minecraft.m_91087_().m_91268_(); event.getGuiGraphics().m_280509_(0, 0, w.m_85445_(), w.m_85446_(), a << 24 | 0xffffff); }
    }

    /**
     * Shakes the camera by s = screenFlash·shake: pitch swings up to 3·s and yaw up to 2·s. With
     * shake 1 at 45000, pitch moves at most 0.36. It is skipped when m_91104_ returns true, as
     * well as under the other guards.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (!PraetorClient.inSky() || !PraetorClient.fresh() || PraetorClient.state().paused()
                || Minecraft.m_91087_().m_91104_()) return;
        double t = PraetorClient.elapsed(), s = PraetorScene.screenFlash(t) * CitadelClient.shake;
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 0.043) * s * 3.0));
        event.setYaw(event.getYaw() + (float) (Math.cos(t * 0.067) * s * 2.0));
    }
}
