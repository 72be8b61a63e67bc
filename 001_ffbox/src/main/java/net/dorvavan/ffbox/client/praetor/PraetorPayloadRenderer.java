/*
 * Keeps client-side proxy entities for payload tracks in PraetorCombatClient's scene and draws
 * them along their ballistic path. Once the real entity is seen, the track is marked handed off
 * and its proxy dropped. proxies and handedOff are keyed by track id, pruned to the current tracks
 * each frame, and cleared on logout, with no level, or when the scene isn't fresh. Far proxies
 * draw in the AFTER_SKY stage with a distant projection and no depth test, near ones in
 * AFTER_ENTITIES. Render state is saved first and restored in a finally block.
 */
package net.dorvavan.ffbox.client.praetor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorvavan.ffbox.client.citadel.CitadelAtmosphere;
import net.dorvavan.ffbox.client.citadel.CitadelProjection;
import net.dorvavan.ffbox.common.praetor.PraetorBallistics;
import net.dorvavan.ffbox.common.praetor.PraetorCombatNetwork;
import net.dorvavan.ffbox.common.praetor.PraetorOrdnance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/** Draws client-side proxy entities for payload tracks until the real entity shows up. */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class PraetorPayloadRenderer {
    private static final Map<UUID, Entity> proxies = new HashMap<>();
    /**
     * Once an id is added here, its track is never proxied again until the id leaves the scene.
     */
    private static final Set<UUID> handedOff = new HashSet<>();
    private PraetorPayloadRenderer() {}

    /**
     * Catches real entities that join a level whose m_5776_ is true, in addition to the per-frame
     * entityId lookup in render.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() && PraetorCombatClient.scene().tracks().stream()
                .anyMatch(t -> t.id().equals(e.getEntity().m_20148_()))) handedOff.add(e.getEntity().m_20148_());
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { proxies.clear(); handedOff.clear(); }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        boolean distantPass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY;
        if ((!distantPass && event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) || CitadelAtmosphere.shadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clearing here means a resumed scene starts with fresh proxies.
        if (mc.f_91073_ == null || !PraetorCombatClient.sceneFresh()) { proxies.clear(); handedOff.clear(); return; }

        List<PraetorCombatNetwork.Track> tracks = PraetorCombatClient.scene().tracks();
        var active = new HashSet<UUID>(); for (var track : tracks) active.add(track.id());
        proxies.keySet().retainAll(active); handedOff.retainAll(active);

        // Projection, sorting and fog are captured before any change, so finally can restore them
        // even if drawing throws.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        try {
            if (distantPass) {
                RenderSystem.setProjectionMatrix(CitadelProjection.forDistantWorld(projection), sorting);
                RenderSystem.disableDepthTest();
            }
            RenderSystem.depthMask(false);
            RenderSystem.setShaderFogStart(7500.0F); RenderSystem.setShaderFogEnd(8192.0F);
            for (PraetorCombatNetwork.Track track : tracks) {
                // Skips non-local tracks and those whose end() flag disagrees with whether the
                // level's m_46472_ equals Level.f_46430_.
                if (!track.local() || track.end() != mc.f_91073_.m_46472_().equals(Level.f_46430_)) continue;
                Entity real = track.entityId() < 0 ? null : mc.f_91073_.m_6815_(track.entityId());
                // The entity found by entityId only counts when its UUID matches the track id.
                if (real != null && real.m_20148_().equals(track.id())) handedOff.add(track.id());
                if (handedOff.contains(track.id())) { proxies.remove(track.id()); continue; }

                var proxy = proxies.get(track.id());
                if (proxy == null || proxy.m_9236_() != mc.f_91073_) {
                    // An unknown payload name, or a type that yields null, skips the track this
                    // frame only; creation is retried on the next frame.
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(track.payload()));
                    if (type == null) continue;
                    proxy = type.m_20615_(mc.f_91073_); if (proxy == null) continue;
                    proxy.m_20084_(track.id()); proxies.put(track.id(), proxy);
                    if (proxy instanceof PraetorOrdnance pod) pod.configure(track.id(), track.id(), 2, Vec3.f_82478_);
                }
                // flightAge is scaled by 20 before the ballistic lookup, so 1.5 becomes 30.
                double age = PraetorCombatClient.flightAge(track) * 20;
                Vec3 position = PraetorBallistics.position(track.origin(), track.entry(), track.velocity(), age, track.duration());
                Vec3 velocity = PraetorBallistics.tangent(track.origin(), track.entry(), track.velocity(), age, track.duration());
                float yaw = (float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
                float pitch = (float) Math.toDegrees(Math.atan2(velocity.f_82480_, velocity.m_165924_()));
                proxy.m_146884_(position); proxy.m_20256_(velocity);
                proxy.m_146922_(yaw); proxy.m_146926_(pitch); proxy.f_19859_ = yaw; proxy.f_19860_ = pitch;

                Vec3 relative = position.m_82546_(event.getCamera().m_90583_());
                double distance = relative.m_82553_();
                // Each proxy draws in exactly one pass: beyond 85% of worldFar (435.2 when that is
                // 512) in AFTER_SKY, nearer in AFTER_ENTITIES. Position and angles are updated in
                // both passes.
                if ((distance > CitadelProjection.worldFar(projection) * .85) != distantPass) continue;
                pose.m_85836_();
                try {
                    pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
                    mc.m_91290_().m_114382_(proxy).m_7392_(proxy, yaw, event.getPartialTick(),
                            pose, buffers, 0xF000F0);
                } finally { pose.m_85849_(); }
            }
            // This runs before finally restores state, so it still sees the altered projection,
            // depth and fog.
            buffers.m_109911_();
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }
}
