/*
 * Draws a scripted sky event on the client and drives the related fog, camera and HUD effects.
 * Every handler first checks CitadelClient.inSky() and then reads the same CitadelClient snapshot
 * and elapsed time, so all effects follow one timeline keyed to the snapshot's impact time. The
 * sky handler builds the scene as coloured quads: the sky, beam and pings first, then the arriving
 * station, wrapped in smoke, shield and contact layers. The sky handler and vertex share a
 * per-frame vertex counter, and station sorts the shared face arrays in place each frame.
 */
package net.dorvavan.ffbox.client.citadel;

import com.mojang.blaze3d.platform.Window;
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
import java.util.Locale;

import net.dorvavan.ffbox.client.praetor.PraetorClient;
import net.dorvavan.ffbox.common.citadel.CitadelSnapshot;
import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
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
public final class CitadelSkyRenderer {
    /**
     * Written at the end of every sky pass that gets past the early return, including passes that
     * throw. Holds that pass's duration in nanoseconds.
     */
    public static long lastNanos;
    /**
     * Quad count of the last sky pass, taken as the vertex count divided by 4.
     */
    public static int lastQuads;
    /**
     * Reset to zero at the start of each sky pass and incremented once per emitted vertex.
     */
    private static int vertices;
    /** Sorted in place each frame as whole quads, never as single vertices. */
    private static final CitadelMesh.Face[] nearFaces = CitadelMesh.NEAR.toArray(CitadelMesh.Face[]::new);
    /**
     * Used instead of nearFaces outside the window from 20000 ms before impact to 30000 ms after
     * it.
     */
    private static final CitadelMesh.Face[] farFaces = CitadelMesh.FAR.toArray(CitadelMesh.Face[]::new);

    private CitadelSkyRenderer() {
    }

    @SubscribeEvent
    public static void sky(RenderLevelStageEvent event) {
        // Skip shadow passes.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || !CitadelClient.inSky() || CitadelAtmosphere.shadowPass()) return;
        // Everything after this point runs inside try/finally, so render state is restored even
        // when a draw throws.
        long start = System.nanoTime();
        vertices = 0;
        CitadelSnapshot state = CitadelClient.state();
        double t = CitadelClient.elapsed();
        long impact = state.impact();
        PoseStack pose = event.getPoseStack();
        // Copied rather than referenced, so the finally block can put back the exact matrix that
        // was in place before the sky projection replaced it.
        Matrix4f originalProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        // The pose entry opened here is closed in the finally block, which undoes the rotation and
        // scale below.
        pose.m_85836_();
        try {
            RenderSystem.setProjectionMatrix(CitadelProjection.forSky(originalProjection), sorting);
            // Counter-rotate by the heading around the vertical axis.
            pose.m_252781_(Axis.f_252436_.m_252977_(-state.heading()));
            // A scale of 1/256, so a scene coordinate of 256 lands one unit from the camera.
            pose.m_85841_(0.00390625F, 0.00390625F, 0.00390625F);
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Push the fog far out so the sky scene stays unfogged.
            RenderSystem.setShaderFogStart(20000);
            RenderSystem.setShaderFogEnd(30000);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // With depth testing and depth writes off, overlap is decided only by draw order, so
            // each later batch paints over the earlier ones.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            Matrix4f m = pose.m_85850_().m_252922_();
            // Adapts scene points to vertex(), so all scene helpers share the base matrix m and
            // the vertex counter.
            CitadelScene.VertexSink sink = (point, c, a) -> vertex(b, m, point.f_82479_, point.f_82480_, point.f_82481_, c, a);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            CitadelScene.sky(sink, CitadelTimeline.red(t, impact, state.audioLead()) * CitadelClient.atmosphere);
            CitadelScene.beam(sink, t, impact, state.elevation(), state.audioLead());
            CitadelArrivalEffects.pings(sink, t, impact, state.elevation());
            BufferUploader.m_231202_(b.m_231175_());

            // The station appears 30000 ms before impact and only while the configured scale is
            // positive. Its entry runs from 0 to 1 over the next 10000 ms.
            if (t >= impact - 30000 && PraetorClient.citadelScale() > 0) {
                double enter = CitadelTimeline.smooth(impact - 30000L, impact - 20000L, t);
                Vec3 hit = CitadelScene.contactPoint(state.elevation());
                Matrix4f model = CitadelScene.stationTransform(t, impact, state.elevation());
                model.scale((float) PraetorClient.citadelScale());
                // The station centre slides in along x while it enters.
                Vec3 stationCenter = hit.m_82520_((1 - enter) * 210, -3, 0);
                // Puffs are computed once and drawn twice: the true pass goes before the station
                // and the false pass after it, so smoke can appear both behind and in front of the
                // hull.
                List<CitadelDamageSmoke.Puff> smoke = CitadelDamageSmoke.puffs(t, CitadelClient.smokeElapsed(), impact,
                        state.elevation(), state.audioLead());
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                CitadelDamageSmoke.draw(sink, smoke, m, stationCenter, true);
                BufferUploader.m_231202_(b.m_231175_());

                pose.m_85836_();
                try {
                    pose.m_252931_(model);
                    b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                    station(b, pose.m_85850_().m_252922_(), t, impact, state.audioLead(),
                            (int) (255 * CitadelTimeline.smooth(0, .16, enter)));
                    BufferUploader.m_231202_(b.m_231175_());
                } finally {
                    pose.m_85849_();
                }

                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                CitadelDamageSmoke.draw(sink, smoke, m, stationCenter, false);
                CitadelArrivalEffects.shield(sink, t, impact, state.elevation(), state.audioLead());
                CitadelScene.contact(sink, t, impact, state.elevation(), state.audioLead(), CitadelClient.flash);
                BufferUploader.m_231202_(b.m_231175_());
            }
        } finally {
            RenderSystem.setProjectionMatrix(originalProjection, sorting);
            pose.m_85849_();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            lastQuads = vertices / 4;
            lastNanos = System.nanoTime() - start;
        }
    }

    /**
     * Colours and emits each visible face of the station mesh, in the far-to-near order given by
     * faceDepth.
     */
    private static void station(BufferBuilder b, Matrix4f m, double t, long impact, float audioLead, int alpha) {
        double damage = CitadelMesh.damage(t, impact, audioLead);
        // Picks the near mesh only from 20000 ms before impact to 30000 ms after it. Sorting
        // changes the order of the shared static array in place.
        CitadelMesh.Face[] faces = t < impact - 20000 || t >= impact + 30000 ? farFaces : nearFaces;
        // Faces are sorted by ascending view-space depth. With depth testing off and blending on,
        // this back-to-front order lets nearer faces cover farther ones.
        Arrays.sort(faces, Comparator.comparingDouble(f -> faceDepth(f, m)));
        for (CitadelMesh.Face f : faces) {
            if (CitadelMesh.hidden(f, damage)) continue;
            int color = f.color();
            // Each channel is blended toward the low byte of the damaged colour by the damage
            // amount. For example, red 200 with grey 100 at damage 0.5 gives 150.
            if (damage > 0) {
                int grey = CitadelMesh.damagedColor(color) & 255;
                color = ((int) Mth.m_14139_(damage, (color >> 16) & 255, grey) << 16)
                        | ((int) Mth.m_14139_(damage, (color >> 8) & 255, grey) << 8)
                        | (int) Mth.m_14139_(damage, color & 255, grey);
            }
            // Tint faces red while the beam is active.
            double light = CitadelTimeline.beam(t, impact, audioLead) * .5;
            // At full beam, light is 0.5, so red moves halfway to 255 while green and blue keep
            // 70%. For example, red 100 becomes 177 and green 200 becomes 140.
            color = ((int) Mth.m_14139_(light, (color >> 16) & 255, 255) << 16)
                    | ((int) (((color >> 8) & 255) * (1 - light * .6)) << 8)
                    | (int) ((color & 255) * (1 - light * .6));
            for (int i = 0; i < 4; i++) vertex(b, m, f.xyz()[i * 3], f.xyz()[i * 3 + 1], f.xyz()[i * 3 + 2], color, alpha);
        }
    }

    /**
     * Averages the four corners and applies only the matrix's third row, giving view-space z
     * without translation. A constant offset cannot change the sort order, so it is left out.
     */
    private static double faceDepth(CitadelMesh.Face f, Matrix4f m) {
        float[] p = f.xyz();
        float x = (p[0] + p[3] + p[6] + p[9]) * .25f, y = (p[1] + p[4] + p[7] + p[10]) * .25f, z = (p[2] + p[5] + p[8] + p[11]) * .25f;
        return m.m02() * x + m.m12() * y + m.m22() * z;
    }

    private static void vertex(BufferBuilder b, Matrix4f m, double x, double y, double z, int c, int alpha) {
        // Only the low 24 bits of c are used, and the separate alpha is clamped to 0..255, so a
        // computed alpha past 255 saturates instead of wrapping.
        b.m_252986_(m, (float) x, (float) y, (float) z).m_6122_((c >> 16) & 255, (c >> 8) & 255, c & 255, Mth.m_14045_(alpha, 0, 255)).m_5752_();
        vertices++;
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor e) {
        if (!CitadelClient.inSky()) return;
        CitadelSnapshot s = CitadelClient.state();
        // Fog red is pulled toward 0.96 by up to 0.85 times the timeline's red value, scaled by
        // the atmosphere factor.
        float red = (float) CitadelTimeline.red(CitadelClient.elapsed(), s.impact(), s.audioLead()) * .85F * CitadelClient.atmosphere;
        e.setRed(Mth.m_14179_(red, e.getRed(), .96F));
        // At red 1, green keeps 9% and blue keeps 7%, leaving the fog almost pure red.
        e.setGreen(e.getGreen() * (1 - red * .91f));
        e.setBlue(e.getBlue() * (1 - red * .93f));
    }

    /** Adds the scene's shake motion on top of the camera angles. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        // Returns before touching the angles while the snapshot is paused, so the shake freezes
        // instead of drifting.
        if (!CitadelClient.inSky() || CitadelClient.state().paused() || Minecraft.m_91087_().m_91104_()) return;
        CitadelSnapshot s = CitadelClient.state();
        CitadelScene.Motion m = CitadelScene.motion(CitadelClient.elapsed(), s.impact(), s.audioLead(), CitadelClient.shake);
        e.setPitch(e.getPitch() + m.pitch());
        e.setYaw(e.getYaw() + m.yaw());
        e.setRoll(e.getRoll() + m.roll());
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        if (!CitadelClient.inSky() || Minecraft.m_91087_().f_91066_.f_92062_) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        CitadelSnapshot s = CitadelClient.state();
        double t = CitadelClient.elapsed();
        // When the countdown is hidden, neither the panel nor the timer is drawn.
        if (!CitadelTimeline.countdownVisible(t, s.impact())) return;
        String phase = "event.ffbox.citadel.phase." + CitadelTimeline.phase(t, s.impact(), s.audioLead()).name().toLowerCase(Locale.ROOT);
        // Clamped at zero, so the timer shows 00:00.000 after impact instead of a negative time.
        long ms = Math.max(0, s.impact() - (long) t);
        String timer = s.paused() ? Component.m_237115_("event.ffbox.citadel.paused").getString()
                : String.format(Locale.ROOT, "%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
        // The panel is at most 250 wide and keeps 12 pixels of margin on each side of a narrower
        // window. It is centred horizontally.
        int w = Math.min(250, mc.m_91268_().m_85445_() - 24), x = (mc.m_91268_().m_85445_() - w) / 2, y = 12;
        List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(Component.m_237115_(phase), w - 8);
        // Font line height is 9.
        g.m_280509_(x - 4, y - 4, x + w + 4, y + lines.size() * 9 + 20 + 6, 0xb0101218);
        for (int i = 0; i < lines.size(); i++) g.m_280649_(mc.f_91062_, lines.get(i), x + (w - mc.f_91062_.m_92724_(lines.get(i))) / 2, y + i * 9, 0xffff8a97, false);
        g.m_280137_(mc.f_91062_, timer, x + w / 2, y + lines.size() * 9 + 3, 0xfff6f1ec);
        int barY = y + lines.size() * 9 + 19;
        double progress = CitadelTimeline.approach(t, s.impact());
        g.m_280509_(x, barY, x + w, barY + 2, 0xff483039);
        // The filled part of the bar is drawn over the dark track. Its width is w times the
        // approach progress.
        g.m_280509_(x, barY, x + (int) (w * progress), barY + 2, 0xffef475d);
    }

    @SubscribeEvent
    public static void impactFlash(RenderGuiEvent.Pre event) {
        // Runs before the rest of the GUI is drawn, so HUD elements stay on top of the white
        // flash.
        if (!CitadelClient.inSky() || CitadelClient.state().paused()) return;
        int alpha = (int) (255 * CitadelScene.impactScreenFlash(CitadelClient.elapsed(), CitadelClient.state().impact(), CitadelClient.flash));
        if (alpha <= 0) return;
        Window w = Minecraft.m_91087_().m_91268_();
        // Alpha goes in the top byte over pure white. For example, a flash of 0.5 gives alpha 127.
        event.getGuiGraphics().m_280509_(0, 0, w.m_85445_(), w.m_85446_(), (alpha << 24) | 0xffffff);
    }
}
