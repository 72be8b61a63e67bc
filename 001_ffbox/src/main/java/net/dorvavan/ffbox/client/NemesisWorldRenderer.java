/*
 * Draws the Nemesis station and its effects in the overworld during the AFTER_TRANSLUCENT_BLOCKS
 * stage of the level render, reading per-frame values from NemesisOrbitClientState and
 * NemesisPlanetaryClientState. renderOrbit chooses one of two paths: the planetary path whenever
 * NemesisPlanetaryClientState is active, otherwise the orbit path, which stops early unless there
 * is a visible state, a body alpha above 0.002 and a finite station distance of at least one
 * block. The orbit path always opens a NemesisProjectedLightApi frame, and the planetary path
 * opens one only while its beam is visible. Each open frame has its lights submitted and rendered
 * first, then beam geometry, surface markers and streaks are drawn in camera-relative coordinates,
 * and the billboarded station body comes last. Beam endpoints are traced against the world and
 * eased across frames in static slot arrays keyed by a sequence value, so this render-thread state
 * carries from one frame to the next.
 */
package net.dorvavan.ffbox.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dorvavan.ffbox.client.lighting.NemesisProjectedLightApi;
import net.dorvavan.ffbox.client.lighting.NemesisRenderTypes;
import net.dorvavan.ffbox.common.nemesis.NemesisOrbitPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisPlanetaryPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisPresentationMath;
import net.dorvavan.ffbox.common.nemesis.NemesisVisualEventType;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Client-only real-world presentation for Nemesis.
 *
 * <p>The station is drawn in a late world-render pass, after translucent blocks, from the
 * client-side station and telemetry snapshots.</p>
 */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class NemesisWorldRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Front and side artwork for the station body, each with a glow variant. renderBodyLayers
     * cross-fades from the side pair to the front pair as the station climbs toward overhead,
     * using the mix from calculateOverheadMix.
     */
    private static final ResourceLocation FRONT_TEXTURE =
            new ResourceLocation("ffbox", "textures/gui/nemesis_sky.png");
    private static final ResourceLocation FRONT_GLOW_TEXTURE =
            new ResourceLocation("ffbox", "textures/gui/nemesis_sky_glow.png");
    private static final ResourceLocation SIDE_TEXTURE =
            new ResourceLocation("ffbox", "textures/gui/nemesis_sky_side.png");
    private static final ResourceLocation SIDE_GLOW_TEXTURE =
            new ResourceLocation("ffbox", "textures/gui/nemesis_sky_side_glow.png");
    /**
     * Soft strip texture shared by the venting plumes and the payload streaks; each of those draws
     * fetches its own batch for it.
     */
    private static final ResourceLocation BEAM_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_beam_soft.png");
    /**
     * One texture per beam kind: MAIN beams use the scan column, SEARCH beams the needle and
     * SPOTLIGHT beams the cone. renderScannerSystem draws each kind in its own batch for this
     * reason.
     */
    private static final ResourceLocation MAIN_SCAN_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_scan_column.png");
    private static final ResourceLocation SEARCH_NEEDLE_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_search_needle.png");
    private static final ResourceLocation SPOTLIGHT_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_spotlight_cone.png");
    /**
     * Decal texture for the soft marker under a beam endpoint; it goes through
     * NemesisRenderTypes.surfaceDecal rather than the stock render types used by the beams.
     */
    private static final ResourceLocation RETICLE_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_reticle_soft.png");
    /**
     * Ring drawn by renderStationPulse and flare drawn by renderWeaponFlash, both as quads in the
     * billboarded station space.
     */
    private static final ResourceLocation PULSE_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_pulse_ring.png");
    private static final ResourceLocation FLARE_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_flare.png");
    /**
     * Compared with the current level's dimension key in renderOrbit; in any other dimension
     * nothing is drawn and the projected lights are cleared.
     */
    private static final ResourceLocation OVERWORLD =
            new ResourceLocation("minecraft", "overworld");
    /**
     * Horizontal distance from the camera, in blocks, up to which a beam target is ray-traced and
     * counts as local. Targets beyond it are pulled toward the sky by projectDistantFootprint.
     * renderPayloadStreak uses the same 1200 value as a literal.
     */
    private static final double LOCAL_SCANNER_RENDER_DISTANCE = 1200.0;
    /**
     * Nine smoothing slots, one per beam that can exist at once: slot 0 is the main beam, 1 to 3
     * are search beams, 4 to 7 are lock spotlights and 8 is the secondary main beam.
     * smoothBeamEndpoint clamps any other slot number into 0 to 8.
     */
    private static final int BEAM_SMOOTHING_SLOTS = 9;
    /**
     * Per-slot memory for smoothBeamEndpoint: the last eased endpoint and the tick time (game time
     * plus partial tick) when it was stored. A null endpoint or a NaN time marks an empty slot.
     */
    private static final Vec3[] smoothedBeamEndpoints = new Vec3[BEAM_SMOOTHING_SLOTS];
    private static final double[] smoothedBeamEndpointTimes = new double[BEAM_SMOOTHING_SLOTS];
    /**
     * Sequence value for which the slot contents are valid. Starting at Long.MIN_VALUE makes the
     * first call see a different value and clear every slot.
     */
    private static long smoothedBeamSequence = Long.MIN_VALUE;

    // Temporary diagnostics switch, disabled.
    private static final boolean TEMP_TELEMETRY = false;

    private static int lastTelemetryTick = Integer.MIN_VALUE;

    private NemesisWorldRenderer() {
    }

    private static boolean telemetryElapsed(int now) {
        return lastTelemetryTick == Integer.MIN_VALUE
                || now < lastTelemetryTick
                || now - lastTelemetryTick >= 100;
    }

    /**
     * Stage handler and single entry point. Outside the overworld, or with no player or level, it
     * clears the projected lights and stops; an active planetary event takes over the whole frame.
     * Otherwise it checks visibility, body alpha and distance, derives the sky-projected position
     * and the body size, sets blend and depth state, opens a light frame, draws the scanner beams
     * or only renders the empty light frame, and then draws the station body. After any drawing it
     * restores cull, blend and depth writes for the rest of the level render.
     */
    @SubscribeEvent
    public static void renderOrbit(RenderLevelStageEvent event) {
        // The event fires once per render stage, so every other stage returns here without
        // touching the projected lights.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Any of these cases clears the projected light set before returning, so no lights from an
        // earlier frame are shown.
        if (player == null || minecraft.f_91073_ == null
            || !OVERWORLD.equals(minecraft.f_91073_.m_46472_().m_135782_())) {
            NemesisProjectedLightApi.clear();
            return;
        }

        // The planetary event takes priority over the orbit presentation; the orbit state is not
        // read at all while it is active.
        if (NemesisPlanetaryClientState.active()) {
            renderPlanetaryAnnihilation(event, minecraft);
            return;
        }
        if (!NemesisOrbitClientState.hasVisibleState()) {
            NemesisProjectedLightApi.clear();
            return;
        }

        float partialTick = event.getPartialTick();
        float bodyAlpha = (float) NemesisOrbitClientState.bodyAlpha(partialTick);
        // Below an alpha of 0.002 the body would not show, so the whole frame is skipped and the
        // lights are cleared.
        if (bodyAlpha <= 0.002F) {
            NemesisProjectedLightApi.clear();
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        Vec3 actualStation = NemesisOrbitClientState.stationWorldPosition(partialTick);
        Vec3 stationDelta = actualStation.m_82546_(cameraPosition);
        double actualDistance = stationDelta.m_82553_();
        // A non-finite distance or a station within one block of the camera draws nothing; later
        // steps divide by this distance and build directions from the offset.
        if (!Double.isFinite(actualDistance) || actualDistance < 1.0) {
            NemesisProjectedLightApi.clear();
            return;
        }

        // The body is drawn at projectedStation, a point placed for display by
        // NemesisPresentationMath.projectToSky, while actualStation is still used for light
        // sources, line-of-sight traces and beam traces.
        Vec3 projectedStation =
            NemesisPresentationMath.projectToSky(cameraPosition, actualStation);
        // Apparent size times the phase multiplier, clamped to 1.15..46. For example, an apparent
        // size of 30 with a multiplier of 2 gives 60, which is clamped to 46.
        float bodySize = (float) (NemesisPresentationMath.apparentBodySize(actualDistance)
            * NemesisOrbitClientState.bodyScaleMultiplier(partialTick));
        bodySize = Mth.m_14036_(bodySize, 1.15F, 46.0F);

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // Depth test stays on so terrain hides the effects, but depth writes are off so the
        // translucent quads do not hide one another. Culling is off so both faces of every quad
        // show.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // The pose and projection matrices are copied with new Matrix4f, so the light API keeps
        // values that do not change when the pose stack is pushed or translated later in this
        // frame.
        NemesisProjectedLightApi.beginFrame(
            NemesisOrbitClientState.sequenceId(), new Matrix4f(poseStack.m_85850_().m_252922_()),
            new Matrix4f(RenderSystem.getProjectionMatrix()), cameraPosition);

        float scannerIntensity = (float) NemesisOrbitClientState.beamIntensity(partialTick);
        float scanWidth = (float) NemesisOrbitClientState.beamWidthMultiplier(partialTick);
        // Below 0.01 for either intensity or width, no beams are built. The else branch still
        // renders the just-opened light frame, which has nothing submitted, and re-applies the
        // shared state.
        boolean scannerRendered = scannerIntensity > 0.01F && scanWidth > 0.01F;
        if (scannerRendered) {
            renderScannerSystem(poseStack, buffers, camera, cameraPosition, actualStation,
                projectedStation, bodySize, scannerIntensity, scanWidth, partialTick);
        } else {
            NemesisProjectedLightApi.render();
            restoreNemesisRenderState();
        }

        // The body is drawn after the beams, over their source ends, using the phase reported by
        // the orbit state.
        renderStationBody(poseStack, buffers, camera, cameraPosition, projectedStation, stationDelta,
            actualDistance, bodySize, bodyAlpha, partialTick, NemesisOrbitClientState.currentPhase());

        // Returns cull, blend and depth writes to the level renderer's usual state; depth testing
        // is left enabled.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    /**
     * Planetary-event path. It places the station from NemesisPlanetaryClientState and sizes it
     * larger by severity, with a floor of 18, or 8 while RETURNING. While the beam is visible it
     * submits and renders two projected lights, draws the beam through
     * NemesisPlanetaryBeamRenderer and, during PURGE, the payload streaks. Otherwise it clears the
     * lights and, during VENTING, draws exhaust plumes. The station body is always drawn last at
     * full alpha, with the planetary phase mapped onto an orbit phase for its glow.
     */
    private static void renderPlanetaryAnnihilation(RenderLevelStageEvent event, Minecraft minecraft) {
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            NemesisProjectedLightApi.clear();
            return;
        }
        float partialTick = event.getPartialTick();
        NemesisPlanetaryPhase planetaryPhase = NemesisPlanetaryClientState.phase();
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        Vec3 actualStation = NemesisPlanetaryClientState.stationPosition(partialTick);
        Vec3 stationDelta = actualStation.m_82546_(cameraPosition);
        double actualDistance = stationDelta.m_82553_();
        if (!Double.isFinite(actualDistance) || actualDistance < 1.0) {
            NemesisProjectedLightApi.clear();
            return;
        }

        Vec3 projectedStation = NemesisPresentationMath.projectToSky(cameraPosition, actualStation);
        // Severity raises the scale by 0.08 a step: severity 3 multiplies the apparent size by
        // 1.18 + 0.24 = 1.42 before the clamp to the phase minimum and 104.
        float bodySize = (float) (NemesisPresentationMath.apparentBodySize(actualDistance)
            * (1.18 + NemesisPlanetaryClientState.severity() * 0.08));
        float minimumBody = planetaryPhase == NemesisPlanetaryPhase.RETURNING ? 8.0F : 18.0F;
        bodySize = Mth.m_14036_(bodySize, minimumBody, 104.0F);
        float beamIntensity = NemesisPlanetaryClientState.beamIntensity(partialTick);
        float whiteout = NemesisPlanetaryClientState.whiteoutIntensity(partialTick);
        double ageTicks = NemesisPlanetaryClientState.ageTicks(partialTick);

        PoseStack poseStack = event.getPoseStack();
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // Screen-aligned right and up axes, taken by rotating unit X and Y by the camera rotation.
        // hardpoint uses them to place emitters on the billboarded body so they match the quad
        // drawn by renderStationBody.
        Vector3f rawRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.m_253121_());
        Vector3f rawUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.m_253121_());
        Vec3 right = new Vec3(rawRight.x(), rawRight.y(), rawRight.z()).m_82541_();
        Vec3 up = new Vec3(rawUp.x(), rawUp.y(), rawUp.z()).m_82541_();

        if (NemesisPlanetaryClientState.beamVisible()) {
            // The frame key is a fixed base added to the event id. smoothBeamEndpoint builds the
            // same key while the planetary state is active, so both stay in step when a new event
            // starts.
            NemesisProjectedLightApi.beginFrame(
                -4611686018427387904L + NemesisPlanetaryClientState.eventId(),
                new Matrix4f(poseStack.m_85850_().m_252922_()),
                new Matrix4f(RenderSystem.getProjectionMatrix()),
                cameraPosition);
            // The beam leaves 0.24 body sizes below the body centre along the camera's up axis.
            // With bodySize 40 that is 9.6 blocks below.
            Vec3 source = hardpoint(projectedStation, right, up, bodySize, 0.0, -0.24);
            // The target is lifted to at least 1.15 above the column's surface, then raised a
            // further 0.06 so the endpoint sits off the ground.
            Vec3 target = stabilizePlanetaryEndpoint(minecraft,
                NemesisPlanetaryClientState.beamTarget(partialTick))
                .m_82520_(0.0, 0.06, 0.0);
            int severity = NemesisPlanetaryClientState.severity();
            // Severity picks the widths: 2 gives 5.6 to 27, 3 gives 7.5 to 38, and any other
            // value, including 0 and 1, gives 3.8 to 18.
            float endWidth = switch (severity) {
                case 2 -> 27.0F;
                case 3 -> 38.0F;
                default -> 18.0F;
            };
            float startWidth = switch (severity) {
                case 2 -> 5.6F;
                case 3 -> 7.5F;
                default -> 3.8F;
            };
            // This spec skips resolveBeamHit and slot smoothing, so the endpoint is exactly the
            // stabilised target.
            BeamSpec planetaryBeam = createPlanetaryBeamSpec(cameraPosition, source,
                target, startWidth, endWidth, beamIntensity, ageTicks);
            // Light 900 is the warm footprint at the beam end. Its radius is endWidth × 0.74
            // clamped to 14..42; at severity 3 that is 38 × 0.74 = 28.12. Its strength is 0.9 ×
            // beamIntensity, capped at 1.52.
            NemesisProjectedLightApi.submit(900, actualStation, planetaryBeam.endpointWorld,
                Mth.m_14036_(endWidth * 0.74F, 14.0F, 42.0F),
                255, 156, 68, Math.min(1.52F, beamIntensity * 0.9F), true);
            // The wide whiteout light 901 is added only when nothing blocks the line from the
            // station to the camera. Its radius is endWidth × 2.15 clamped to 38..96, so severity
            // 1 gives 38.7 and severity 3 gives 81.7. Its strength is whiteout × 1.5, capped at
            // 1.22.
            if (hasOrbitalLineOfSight(minecraft, actualStation, cameraPosition)) {
                NemesisProjectedLightApi.submit(901, actualStation, planetaryBeam.endpointWorld,
                    Mth.m_14036_(endWidth * 2.15F, 38.0F, 96.0F),
                    255, 118, 42, Math.min(1.22F, whiteout * 1.5F), true);
            }
            // Lights are rendered before any beam geometry. The shared blend and depth state is
            // re-applied after the light render and again after the beam renderer, before more
            // quads are drawn.
            NemesisProjectedLightApi.render();
            restoreNemesisRenderState();
            NemesisPlanetaryBeamRenderer.render(poseStack, buffers, cameraPosition, source,
                planetaryBeam.endpointWorld,
                right, up, startWidth, endWidth, beamIntensity, NemesisPlanetaryClientState.severity(),
                ageTicks, NemesisPlanetaryClientState.eventId());
            restoreNemesisRenderState();
            // Payload streaks are drawn only while the beam is visible and the phase is PURGE.
            if (planetaryPhase == NemesisPlanetaryPhase.PURGE) {
                renderPayloadStreak(buffers, pose, cameraPosition, projectedStation, right, up,
                    bodySize, partialTick);
            }
        } else {
            // With no beam the light set is cleared instead of rendered. The exhaust plumes belong
            // only to the VENTING phase.
            NemesisProjectedLightApi.clear();
            restoreNemesisRenderState();
            if (planetaryPhase == NemesisPlanetaryPhase.VENTING) {
                renderVentingPlumes(buffers, poseStack.m_85850_().m_252922_(), cameraPosition,
                    projectedStation, right, up, bodySize, partialTick);
            }
        }

        // The switch lists all five planetary phases, so every phase yields an orbit phase.
        // renderBodyLayers uses it only to weight the glow layer; for example, PURGE maps to
        // INTERDICTION.
        NemesisOrbitPhase bodyPhase = switch (planetaryPhase) {
            case CHARGE -> NemesisOrbitPhase.AUTHORIZATION;
            case PURGE -> NemesisOrbitPhase.INTERDICTION;
            case VENTING -> NemesisOrbitPhase.EGRESS;
            case RETURNING -> NemesisOrbitPhase.RETURN;
            case INACTIVE -> NemesisOrbitPhase.HOME;
        };
        // Planetary frames ignore the orbit body alpha and draw the body fully opaque.
        renderStationBody(poseStack, buffers, camera, cameraPosition, projectedStation,
            stationDelta, actualDistance, bodySize, 1.0F, partialTick, bodyPhase);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    /**
     * Orbit scanner path. It builds one BeamSpec per active beam: the main beam, an optional
     * secondary main beam, up to three search beams and four lock spotlights. Each gets a traced
     * and smoothed endpoint. Lights are submitted for local beams and rendered, then the beams are
     * sorted far to near and drawn in per-texture batches. Surface markers for each beam and the
     * payload streaks follow. Callers must already have opened the light frame in beginFrame, as
     * renderOrbit does.
     */
    private static void renderScannerSystem(
        PoseStack poseStack, MultiBufferSource.BufferSource buffers, Camera camera,
        Vec3 cameraPosition, Vec3 actualStation, Vec3 projectedStation, float bodySize,
        float intensity, float widthMultiplier, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or player no beams or lights are added; renderOrbit then goes on to draw
        // the body without rendering this frame's lights.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        Vector3f rawRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.m_253121_());
        Vector3f rawUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.m_253121_());
        Vec3 right = new Vec3(rawRight.x(), rawRight.y(), rawRight.z()).m_82541_();
        Vec3 up = new Vec3(rawUp.x(), rawUp.y(), rawUp.z()).m_82541_();
        // Retraction and phase age are read once and shared by every beam, so all beams retract
        // together.
        double retraction = NemesisOrbitClientState.beamRetraction(partialTick);
        double phaseAge = NemesisOrbitClientState.phaseAgeTicks(partialTick);
        NemesisOrbitPhase phase = NemesisOrbitClientState.currentPhase();

        List<BeamSpec> beams = new ArrayList<>();
        // The main emitter sits 0.23 body sizes below the body centre.
        Vec3 mainSource = hardpoint(projectedStation, right, up, bodySize, 0.0, -0.23);
        Vec3 mainTarget = NemesisOrbitClientState.mainScanTargetWorldPosition(partialTick);
        // Target-end width by phase before the width multiplier. Sweep-type phases spread widest
        // at 18 and the acquired and lock phases are narrowest at 7.5.
        float mainWidth = switch (phase) {
            case INTERDICTION, AUTHORIZATION -> 9.0F;
            case ACQUIRED, LOCK -> 7.5F;
            case SWEEP, REACQUIRE, JAMMED -> 18.0F;
            case SECTOR_SEARCH -> 14.0F;
            case PING -> 12.0F;
            case TRACE -> 12.0F;
            default -> 12.0F;
        };
        // Source width is bodySize × 0.03 when locking and × 0.055 otherwise; with bodySize 20 and
        // multiplier 1 that is 0.6 or 1.1. Intensity is scaled by 0.96 when locking and 0.78
        // otherwise. SECTOR_SEARCH never allows the reticle or light. The beam uses slot 0.
        beams.add(createBeamSpec(minecraft, cameraPosition, actualStation, mainSource, mainTarget,
            bodySize * (phase.locking() ? 0.03F : 0.055F) * widthMultiplier,
            mainWidth * widthMultiplier,
            intensity * (phase.locking() ? 0.96F : 0.78F), BeamKind.MAIN, true,
            phase != NemesisOrbitPhase.SECTOR_SEARCH, retraction, phaseAge, 0));

        // The secondary main beam starts 0.20 body sizes right of the main one and uses slot 8.
        // Its phase age is shifted by 31 ticks so its timing differs from the main beam. Doctrine
        // tier 4 or more widens it to 15 and brightens it to 0.92 of the intensity.
        if (NemesisOrbitClientState.usesSecondaryMainBeam()) {
            Vec3 secondarySource = hardpoint(projectedStation, right, up, bodySize, 0.20, -0.22);
            Vec3 secondaryTarget = NemesisOrbitClientState.secondaryMainTargetWorldPosition(partialTick);
            float secondaryScale = NemesisOrbitClientState.doctrineTier() >= 4 ? 0.92F : 0.74F;
            beams.add(createBeamSpec(minecraft, cameraPosition, actualStation, secondarySource,
                secondaryTarget, bodySize * 0.04F * widthMultiplier,
                (NemesisOrbitClientState.doctrineTier() >= 4 ? 15.0F : 11.5F) * widthMultiplier,
                intensity * secondaryScale, BeamKind.MAIN, true, true, retraction, phaseAge + 31.0, 8));
        }

        // Search beams take the emitter offsets in order, one per active beam. Beam i uses slot 1
        // + i and a phase-age shift of 13i, and widens by 0.14 per index. Its pulse, 0.92 ± 0.08
        // (a range of 0.84 to 1.0), is offset by 2.1 radians per index so the beams shimmer out of
        // step.
        int searchCount = NemesisOrbitClientState.activeSearchBeamCount(partialTick);
        if (searchCount > 0) {
            double[][] offsets = new double[][] {
                {-0.29, -0.08}, {0.0, -0.31}, {0.29, -0.08}
            };
            for (int index = 0; index < searchCount; index++) {
                Vec3 source = hardpoint(projectedStation, right, up, bodySize,
                    offsets[index][0], offsets[index][1]);
                Vec3 target = NemesisOrbitClientState.searchBeamTargetWorldPosition(index, partialTick);
                float pulse = 0.92F + 0.08F * (float) Math.sin(phaseAge * 0.16 + index * 2.1);
                beams.add(createBeamSpec(minecraft, cameraPosition, actualStation, source, target,
                    bodySize * 0.006F * widthMultiplier, (1.55F + index * 0.14F) * widthMultiplier,
                    intensity * pulse * 0.88F, BeamKind.SEARCH, false, true, retraction,
                    phaseAge + index * 13.0, 1 + index));
            }
        }

        // Four spotlights sit at top, right, bottom and left, about a third of a body size from
        // the centre, in slots 4 to 7. Each spreads to 18 × multiplier at the ground and pulses
        // between 0.92 and 1.0 before the 0.72 scale.
        if (NemesisOrbitClientState.usesLockSpotlights()) {
            double[][] offsets = new double[][] {
                {0.0, 0.32}, {0.33, 0.0}, {0.0, -0.32}, {-0.33, 0.0}
            };
            for (int index = 0; index < offsets.length; index++) {
                Vec3 source = hardpoint(projectedStation, right, up, bodySize,
                    offsets[index][0], offsets[index][1]);
                Vec3 target = NemesisOrbitClientState.lockSpotlightTargetWorldPosition(index, partialTick);
                float pulse = 0.96F + 0.04F * (float) Math.sin(phaseAge * 0.11 + index * 1.57);
                beams.add(createBeamSpec(minecraft, cameraPosition, actualStation, source, target,
                    bodySize * 0.02F * widthMultiplier, 18.0F * widthMultiplier, intensity * pulse * 0.72F,
                    BeamKind.SPOTLIGHT, false, true, retraction, phaseAge + index * 9.0, 4 + index));
            }
        }

        // MAIN beam lights take odd ids from 1 and spotlight lights are numbered from 100. The wide
        // white light for a locking beam is submitted as id 2.
        int dynamicLightId = 1;
        // Spotlight lights count up from 100 in list order, so the four spotlights take ids 100 to
        // 103.
        int spotlightLightId = 100;
        // Makes sure the wide white light with id 2 is submitted at most once per frame, for the
        // first MAIN beam that qualifies.
        boolean lightedBodySpotlight = false;
        boolean lockingBeam = phase.locking();
        // Traced once per frame from the real station position to the camera; a blocked view
        // suppresses the wide white light.
        boolean localViewerExposed = hasOrbitalLineOfSight(minecraft, actualStation, cameraPosition);
        for (BeamSpec beam : beams) {
            // Only local beams that still allow a reticle and are brighter than 0.02 give lights.
            // createBeamSpec clears allowReticle for distant, retracting or SECTOR_SEARCH main
            // beams, so those light nothing.
            if (!beam.local || !beam.allowReticle || beam.intensity <= 0.02F) {
                continue;
            }
            if (beam.kind == BeamKind.SPOTLIGHT) {
                // Spotlight light radius is endWidth × 0.95 clamped to 9..21. At multiplier 1 that
                // is 18 × 0.95 = 17.1.
                NemesisProjectedLightApi.submit(spotlightLightId++, actualStation, beam.endpointWorld,
                    Mth.m_14036_(beam.endWidth * 0.95F, 9.0F, 21.0F),
                    232, 242, 255, Math.min(1.2F, beam.intensity * 0.96F), lockingBeam);
            } else if (beam.kind == BeamKind.MAIN) {
                int lightId = dynamicLightId;
                dynamicLightId += 2;
                // Red light under a MAIN beam with radius endWidth × 0.72 clamped to 5..14. A
                // 12-wide beam gives 8.64; the strength is capped at 0.78.
                NemesisProjectedLightApi.submit(lightId, actualStation, beam.endpointWorld,
                    Mth.m_14036_(beam.endWidth * 0.72F, 5.0F, 14.0F),
                    255, 38, 22, Math.min(0.78F, beam.intensity * 0.42F), lockingBeam);
                if (lockingBeam && !lightedBodySpotlight && localViewerExposed) {
                    // In a locking phase with a clear view, the first MAIN beam also gets a broad
                    // near-white light, radius endWidth × 3.1 clamped to 24..56. A 9-wide beam
                    // gives 27.9.
                    NemesisProjectedLightApi.submit(2, actualStation, beam.endpointWorld,
                        Mth.m_14036_(beam.endWidth * 3.1F, 24.0F, 56.0F),
                        246, 250, 255, Math.min(0.62F, beam.intensity * 0.34F), true);
                    lightedBodySpotlight = true;
                }
            }
        }
        // The light frame is rendered before beam batches are drawn, and the shared state is then
        // re-applied.
        NemesisProjectedLightApi.render();
        restoreNemesisRenderState();

        // Sorts by squared camera distance of each beam's midpoint, largest first, so farther
        // beams are emitted before nearer ones within each blended batch.
        beams.sort(Comparator.comparingDouble(NemesisWorldRenderer::beamMidpointDistanceSqr).reversed());
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        // Each beam kind is drawn in its own batch: haze pass first, then the core pass.
        RenderType mainType = RenderType.m_110473_(MAIN_SCAN_TEXTURE);
        // Both loops run over the same sorted list: every MAIN beam's haze is emitted before any
        // MAIN core, so cores are not covered by another beam's haze.
        VertexConsumer mainConsumer = buffers.m_6299_(mainType);
        for (BeamSpec beam : beams) {
            if (beam.kind == BeamKind.MAIN) {
                drawSoftBeamLayer(mainConsumer, pose, beam, true);
            }
        }
        for (BeamSpec beam : beams) {
            if (beam.kind == BeamKind.MAIN) {
                drawSoftBeamLayer(mainConsumer, pose, beam, false);
            }
        }
        // The batch is ended here, before the next render type's buffer is fetched, so each
        // texture's vertices are drawn as a group.
        buffers.m_109912_(mainType);

        RenderType searchType = RenderType.m_110473_(SEARCH_NEEDLE_TEXTURE);
        VertexConsumer searchConsumer = buffers.m_6299_(searchType);
        for (BeamSpec beam : beams) {
            if (beam.kind == BeamKind.SEARCH) {
                drawSoftBeamLayer(searchConsumer, pose, beam, true);
            }
        }
        for (BeamSpec beam : beams) {
            if (beam.kind == BeamKind.SEARCH) {
                drawSoftBeamLayer(searchConsumer, pose, beam, false);
            }
        }
        buffers.m_109912_(searchType);

        // Spotlights use the cone drawer instead of the soft layers and get a single pass.
        RenderType spotlightType = RenderType.m_110473_(SPOTLIGHT_TEXTURE);
        VertexConsumer spotlightConsumer = buffers.m_6299_(spotlightType);
        for (BeamSpec beam : beams) {
            if (beam.kind == BeamKind.SPOTLIGHT) {
                drawSpotlightCone(spotlightConsumer, pose, beam);
            }
        }
        buffers.m_109912_(spotlightType);

        // Markers come after all beam batches. renderSoftSurfaceMarker skips spotlights and any
        // beam without a reticle, and ends its own decal batch for each beam.
        for (BeamSpec beam : beams) {
            renderSoftSurfaceMarker(buffers, pose, beam, cameraPosition);
        }
        // Streaks are drawn on every scanner frame; renderPayloadStreak returns early when there
        // are no recent launch events.
        renderPayloadStreak(buffers, pose, cameraPosition, projectedStation, right, up, bodySize, partialTick);
    }

    /**
     * Re-applies the same blend, depth and cull state that the render paths set up. It is called
     * after each external render call, before this class emits more translucent quads.
     */
    private static void restoreNemesisRenderState() {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
    }

    /**
     * Returns true when a block ray from the station, or from its capped start, to the camera hits
     * no block, or hits within √0.5 ≈ 0.71 blocks of the camera. Any null argument, or a missing
     * level or player, returns false.
     */
    private static boolean hasOrbitalLineOfSight(Minecraft minecraft, Vec3 source, Vec3 cameraPosition) {
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || source == null || cameraPosition == null) {
            return false;
        }

        // Start the ray no higher than a little above the build limit, on the line to the camera.
        double caveTraversalCap = minecraft.f_91073_.m_151558_() + 20.0;
        Vec3 traversalStart = source;
        // Example: with a cap of 340, a camera at y 70 and a station at y 2000, dy is 1930 and the
        // fraction is 270 / 1930 ≈ 0.14. The ray therefore starts at the point on the
        // camera-to-station line at height 340.
        if (source.f_82480_ > caveTraversalCap) {
            Vec3 upward = source.m_82546_(cameraPosition);
            double dy = upward.f_82480_;
            // With nearly no vertical difference the interpolation would divide by about zero, so
            // the start drops straight down to the cap above the station.
            if (Math.abs(dy) > 1.0E-6) {
                double fraction = (caveTraversalCap - cameraPosition.f_82480_) / dy;
                traversalStart = cameraPosition.m_82549_(upward.m_82490_(
                    Mth.m_14008_(fraction, 0.0, 1.0)));
            } else {
                traversalStart = new Vec3(source.f_82479_, caveTraversalCap, source.f_82481_);
            }
        }

        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(
            traversalStart, cameraPosition, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
            minecraft.f_91074_));
        // A hit right at the camera still counts as a clear view, so a block the camera stands
        // against does not hide the station.
        return hit.m_6662_() != HitResult.Type.BLOCK
            || hit.m_82450_().m_82557_(cameraPosition) <= 0.5;
    }

    /**
     * Offsets the station by normalizedX body sizes along right and normalizedY body sizes along
     * up. With bodySize 20, (0.20, -0.22) lands 4 blocks right and 4.4 blocks down on the
     * billboard plane.
     */
    private static Vec3 hardpoint(Vec3 station, Vec3 right, Vec3 up, float bodySize,
                                  double normalizedX, double normalizedY) {
        return station.m_82549_(right.m_82490_(bodySize * normalizedX))
            .m_82549_(up.m_82490_(bodySize * normalizedY));
    }

    /**
     * Keeps the horizontal aim of the target and lifts the endpoint to at least just above the
     * terrain surface, falling back to the original height if the result is not finite.
     */
    private static Vec3 stabilizePlanetaryEndpoint(Minecraft minecraft, Vec3 intendedTarget) {
        // A null input, or a missing level, is returned unchanged, which may be null.
        if (minecraft == null || minecraft.f_91073_ == null || intendedTarget == null) {
            return intendedTarget;
        }
        int blockX = Mth.m_14107_(intendedTarget.f_82479_);
        int blockZ = Mth.m_14107_(intendedTarget.f_82481_);
        // Reads the WORLD_SURFACE height of the target's block column. A target at y 60 over a
        // surface of 72 is raised to 73.15, while a target at y 80 keeps y 80.
        int surfaceY = minecraft.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
        double stableY = Math.max(intendedTarget.f_82480_, surfaceY + 1.15);
        if (!Double.isFinite(stableY)) {
            stableY = intendedTarget.f_82480_;
        }
        return new Vec3(intendedTarget.f_82479_, stableY, intendedTarget.f_82481_);
    }

    /**
     * Camera-relative beam from the given points, with an upward normal, marked local and not
     * collided. Widths are floored at 0.18 and 0.32 and intensity at 0. It is a broad MAIN beam
     * with no reticle, and the planetary age is stored as its age.
     */
    private static BeamSpec createPlanetaryBeamSpec(Vec3 cameraPosition, Vec3 sourceWorld,
                                                    Vec3 endpointWorld, float startWidth, float endWidth,
                                                    float intensity, double ageTicks) {
        Vec3 startRelative = sourceWorld.m_82546_(cameraPosition);
        Vec3 endRelative = endpointWorld.m_82546_(cameraPosition);
        return new BeamSpec(startRelative, endRelative, endpointWorld, new Vec3(0.0, 1.0, 0.0),
            true, false, Math.max(0.18F, startWidth), Math.max(0.32F, endWidth),
            Math.max(0.0F, intensity), BeamKind.MAIN, true, false, ageTicks);
    }

    /**
     * Resolves the target against the world, eases the result in the given slot, then applies
     * retraction. For example, at retraction 0.25 the endpoint moves a quarter of the way back to
     * the source and intensity drops to 0.75 of its value. At 1.0 the beam collapses onto its
     * source with zero intensity, and the draw helpers skip it. Any retraction above 0 also turns
     * the reticle off.
     */
    private static BeamSpec createBeamSpec(Minecraft minecraft, Vec3 cameraPosition, Vec3 actualStation,
                                           Vec3 sourceWorld, Vec3 intendedTarget, float sourceWidth,
                                           float endpointWidth, float intensity, BeamKind kind,
                                           boolean broad, boolean allowReticle,
                                           double retraction, double phaseAge,
                                           int smoothingSlot) {
        BeamHit hit = resolveBeamHit(minecraft, actualStation, intendedTarget, cameraPosition);
        // Smoothing happens before retraction, so the slot stores the unretracted endpoint and
        // retraction is never fed back into later easing.
        Vec3 endpoint = smoothBeamEndpoint(smoothingSlot, hit.endpoint(), kind);
        double clampedRetraction = Mth.m_14008_(retraction, 0.0, 1.0);
        if (clampedRetraction > 0.0) {
            endpoint = endpoint.m_82490_(1.0 - clampedRetraction)
                .m_82549_(sourceWorld.m_82490_(clampedRetraction));
            intensity *= (float) (1.0 - clampedRetraction);
            allowReticle = false;
        }
        // Geometry is kept relative to the camera for the vertex helpers. The absolute endpoint is
        // kept as well for lights and surface markers.
        Vec3 startRelative = sourceWorld.m_82546_(cameraPosition);
        Vec3 endRelative = endpoint.m_82546_(cameraPosition);
        // The reticle needs both the caller's flag and a local hit. A null kind falls back to
        // SEARCH, and widths get the same floors as planetary beams.
        return new BeamSpec(startRelative, endRelative, endpoint, hit.normal(), hit.local(),
            hit.collided(), Math.max(0.18F, sourceWidth), Math.max(0.32F, endpointWidth),
            Math.max(0.0F, intensity), kind == null ? BeamKind.SEARCH : kind, broad,
            allowReticle && hit.local(), phaseAge);
    }

    /**
     * Classifies a target as local when it is within LOCAL_SCANNER_RENDER_DISTANCE horizontally
     * and the level's check on the target's block position passes. Non-local targets return the
     * sky-projected footprint with an upward normal and both flags false. Local targets are traced
     * from the station, with its start capped near the build limit, toward a point 12 blocks below
     * the target. A block hit gives the hit point and face normal; a miss gives the target raised
     * by 0.06.
     */
    private static BeamHit resolveBeamHit(Minecraft minecraft, Vec3 actualStation, Vec3 intendedTarget,
                                          Vec3 cameraPosition) {
        double horizontalDistance = Math.hypot(intendedTarget.f_82479_ - cameraPosition.f_82479_,
            intendedTarget.f_82481_ - cameraPosition.f_82481_);
        boolean local = horizontalDistance <= LOCAL_SCANNER_RENDER_DISTANCE
            && minecraft.f_91073_ != null
            && minecraft.f_91073_.m_46805_(BlockPos.m_274561_(intendedTarget.f_82479_, intendedTarget.f_82480_,
                intendedTarget.f_82481_));
        if (!local || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return new BeamHit(projectDistantFootprint(cameraPosition, intendedTarget), new Vec3(0.0, 1.0, 0.0),
                false, false);
        }

        // Trace from the station to a point below the target so the first solid surface on the
        // line of the beam becomes its endpoint.
        Vec3 visibleTarget = intendedTarget.m_82520_(0.0, -12.0, 0.0);
        // The same height cap as hasOrbitalLineOfSight, but here the start is interpolated from
        // the lowered target. For example, with the station at y 2000, the target point at y 52
        // and a cap of 340, the fraction is 288 / 1948 ≈ 0.148.
        double rayMaxY = minecraft.f_91073_.m_151558_() + 20.0;
        Vec3 rayStart = actualStation;
        if (actualStation.f_82480_ > rayMaxY) {
            // Move the ray start down the station-to-target segment to the height cap.
            Vec3 outward = actualStation.m_82546_(visibleTarget);
            double dy = outward.f_82480_;
            if (Math.abs(dy) > 1.0E-6) {
                double fraction = (rayMaxY - visibleTarget.f_82480_) / dy;
                rayStart = visibleTarget.m_82549_(outward.m_82490_(Mth.m_14008_(fraction, 0.0, 1.0)));
            } else {
                rayStart = new Vec3(actualStation.f_82479_, rayMaxY, actualStation.f_82481_);
            }
        }
        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(rayStart,
            visibleTarget,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.f_91074_));
        // The face normal is a unit axis vector, so the endpoint sits 0.035 off the hit face. The
        // surface marker adds another 0.045 along the same normal.
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            Direction face = hit.m_82434_();
            Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
            Vec3 endpoint = hit.m_82450_().m_82549_(normal.m_82490_(0.035));
            return new BeamHit(endpoint, normal, true, true);
        }
        // No block hit: rest slightly above the intended target.
        return new BeamHit(intendedTarget.m_82520_(0.0, 0.06, 0.0), new Vec3(0.0, 1.0, 0.0), true, false);
    }

    /**
     * Eases a beam endpoint across frames. Null or non-finite input bypasses the slots; null
     * returns the Vec3 constant f_82478_. When the sequence key changes every slot is cleared. An
     * empty slot stores and returns the desired point, and otherwise the point moves toward the
     * target by a time-scaled exponential step and is capped in distance per tick. The result is
     * stored along with the current tick time.
     */
    private static Vec3 smoothBeamEndpoint(int slot, Vec3 desired, BeamKind kind) {
        if (desired == null || !Double.isFinite(desired.f_82479_) || !Double.isFinite(desired.f_82480_)
            || !Double.isFinite(desired.f_82481_)) {
            return desired == null ? Vec3.f_82478_ : desired;
        }
        int index = Mth.m_14045_(slot, 0, BEAM_SMOOTHING_SLOTS - 1);
        Minecraft minecraft = Minecraft.m_91087_();
        // Time is counted in ticks, as game time plus partial tick, so the easing does not depend
        // on frame rate. Without a level it is 0.
        double now = minecraft.f_91073_ == null
            ? 0.0 : minecraft.f_91073_.m_46467_() + minecraft.getPartialTick();
        // The key follows the active presentation, using the same planetary base plus event id as
        // the frame key or the orbit sequence id, so a new sequence starts without ease from old
        // positions.
        long beamSequence = NemesisPlanetaryClientState.active()
            ? -4611686018427387904L + NemesisPlanetaryClientState.eventId()
            : NemesisOrbitClientState.sequenceId();
        if (smoothedBeamSequence != beamSequence) {
            smoothedBeamSequence = beamSequence;
            for (int reset = 0; reset < BEAM_SMOOTHING_SLOTS; reset++) {
                smoothedBeamEndpoints[reset] = null;
                smoothedBeamEndpointTimes[reset] = Double.NaN;
            }
        }
        Vec3 previous = smoothedBeamEndpoints[index];
        double previousTime = smoothedBeamEndpointTimes[index];
        // The first sample for a slot is taken as-is, so a new beam starts at its target rather
        // than sliding in from elsewhere.
        if (previous == null || !Double.isFinite(previousTime)) {
            smoothedBeamEndpoints[index] = desired;
            smoothedBeamEndpointTimes[index] = now;
            return desired;
        }
        // Elapsed time is clamped to 0..2 ticks, so after a stall the beam eases at most two
        // ticks' worth at once. Zero or backward time returns the stored point without updating
        // the stored time.
        double elapsedTicks = Mth.m_14008_(now - previousTime, 0.0, 2.0);
        if (elapsedTicks <= 0.00001) {
            return previous;
        }

        // Exponential smoothing scaled by elapsed ticks, with a cap on movement per tick.
        // Non-search beams follow much faster while the phase is locking.
        double perTickRetention;
        // Retention is the share of the old offset kept per tick. When locking, non-search beams
        // keep 0.14 (MAIN) or 0.18 (spotlight); otherwise SEARCH keeps 0.82, MAIN 0.72 and
        // spotlights 0.76.
        boolean locking = NemesisOrbitClientState.currentPhase().locking();
        if (locking && kind != BeamKind.SEARCH) {
            perTickRetention = kind == BeamKind.MAIN ? 0.14 : 0.18;
        } else {
            perTickRetention = kind == BeamKind.SEARCH ? 0.82
                : (kind == BeamKind.MAIN ? 0.72 : 0.76);
        }
        // For a non-locking MAIN beam, one tick moves 1 − 0.72 = 0.28 of the way and two ticks
        // move 1 − 0.5184 ≈ 0.48. A locking MAIN beam moves 0.86 in one tick.
        double interpolation = 1.0 - Math.pow(perTickRetention, elapsedTicks);
        Vec3 smoothed = previous.m_165921_(desired, Mth.m_14008_(interpolation, 0.0, 1.0));
        // Per-tick distance caps: 48 or 42 blocks for locking MAIN or spotlight beams, and
        // otherwise 5 for SEARCH, 7.5 for MAIN and 6.5 for spotlights. A SEARCH step over 2 ticks
        // is limited to 10 blocks even if the easing asked for 30.
        double maximumBlocksPerTick = locking && kind != BeamKind.SEARCH
            ? (kind == BeamKind.MAIN ? 48.0 : 42.0)
            : (kind == BeamKind.SEARCH ? 5.0 : (kind == BeamKind.MAIN ? 7.5 : 6.5));
        Vec3 delta = smoothed.m_82546_(previous);
        double stepDistance = maximumBlocksPerTick * elapsedTicks;
        // The second test keeps a zero-length move from being normalised.
        if (delta.m_82556_() > stepDistance * stepDistance && delta.m_82556_() > 0.00000001) {
            smoothed = previous.m_82549_(delta.m_82541_().m_82490_(stepDistance));
        }
        smoothedBeamEndpoints[index] = smoothed;
        smoothedBeamEndpointTimes[index] = now;
        return smoothed;
    }

    /**
     * Draws one of three layered passes of a beam as a segmented cross beam. Each layer sets its
     * own colour, alpha cap, widening and taper: HAZE is widest and faintest, OUTER is in between,
     * and CORE is narrowest with widths floored at 0.12 and 0.22. Jammer strength shifts the
     * colours above 0.15 or 0.55.
     */
    private static void drawBeamLayer(VertexConsumer consumer, Matrix4f pose, BeamSpec beam, BeamLayer layer) {
        if (beam.intensity <= 0.004F || beam.startRelative.m_82557_(beam.endRelative) < 0.01) {
            return;
        }
        float jammer = NemesisOrbitClientState.jammerStrength();
        boolean warmSpotlight = beam.kind == BeamKind.SPOTLIGHT && jammer <= 0.55F;
        int red;
        int green;
        int blue;
        int alpha;
        float startWidth;
        float endWidth;

        switch (layer) {
            case OUTER -> {
                red = warmSpotlight ? 246 : (jammer > 0.55F ? 202 : 236);
                green = warmSpotlight ? 249 : (jammer > 0.55F ? 32 : 14);
                blue = warmSpotlight ? 255 : (jammer > 0.55F ? 102 : 34);
                alpha = Mth.m_14045_((int) ((beam.kind == BeamKind.MAIN ? 62.0F
                    : warmSpotlight ? 118.0F : 96.0F) * beam.intensity), 0, 196);
                startWidth = beam.startWidth * (beam.kind == BeamKind.MAIN ? 1.25F : 1.12F);
                endWidth = beam.endWidth * (beam.kind == BeamKind.SPOTLIGHT ? 1.28F : 1.03F);
            }
            case HAZE -> {
                red = warmSpotlight ? 232 : (jammer > 0.15F ? 178 : 116);
                green = warmSpotlight ? 241 : (jammer > 0.15F ? 26 : 3);
                blue = warmSpotlight ? 255 : (jammer > 0.15F ? 58 : 22);
                alpha = Mth.m_14045_((int) ((beam.kind == BeamKind.MAIN ? 15.0F
                    : warmSpotlight ? 28.0F : 19.0F) * beam.intensity), 0, 64);
                startWidth = beam.startWidth * (beam.kind == BeamKind.MAIN ? 1.8F : 1.55F);
                endWidth = beam.endWidth * (beam.kind == BeamKind.SPOTLIGHT ? 2.25F : 1.82F);
            }
            case CORE -> {
                red = 255;
                green = warmSpotlight ? 255 : (jammer > 0.55F ? 130 : (beam.broad ? 90 : 126));
                blue = warmSpotlight ? 255 : (jammer > 0.55F ? 188 : (beam.broad ? 60 : 82));
                alpha = Mth.m_14045_((int) ((beam.kind == BeamKind.MAIN ? 164.0F
                    : warmSpotlight ? 250.0F : 238.0F) * beam.intensity), 0, 255);
                startWidth = Math.max(0.12F, beam.startWidth * 0.24F);
                endWidth = Math.max(0.22F, beam.endWidth * (beam.kind == BeamKind.SPOTLIGHT ? 0.18F : 0.14F));
            }
            default -> throw new IllegalStateException("Unknown beam layer " + layer);
        }

        // The core uses 8 segments and the softer layers 14. Taper exponents of 1.85, 1.55 and
        // 1.20 hold the haze narrow longest before it flares.
        int segments = layer == BeamLayer.CORE ? 8 : 14;
        double taper = layer == BeamLayer.HAZE ? 1.85 : (layer == BeamLayer.OUTER ? 1.55 : 1.20);
        drawSegmentedCrossBeam(consumer, pose, beam.startRelative, beam.endRelative,
            startWidth, endWidth, red, green, blue, alpha, segments, taper);
    }

    /**
     * Joins the endpoints of local spotlights in a closed loop of thin cross beams, lifted 0.075
     * along each surface normal. It needs at least three such spotlights, lock spotlights in use
     * and an intensity above 0.08. Alpha pulses as 116 × intensity × (0.78 ± 0.22), capped at 170.
     */
    private static void renderLockCage(VertexConsumer consumer, Matrix4f pose, List<BeamSpec> beams,
                                       Vec3 cameraPosition, float intensity, double phaseAge) {
        if (!NemesisOrbitClientState.usesLockSpotlights() || intensity <= 0.08F) {
            return;
        }
        List<BeamSpec> spotlights = new ArrayList<>();
        for (BeamSpec beam : beams) {
            if (beam.kind == BeamKind.SPOTLIGHT && beam.local) {
                spotlights.add(beam);
            }
        }
        if (spotlights.size() < 3) {
            return;
        }
        float pulse = 0.78F + 0.22F * (float) Math.sin(phaseAge * 0.12);
        int alpha = Mth.m_14045_((int) (116.0F * intensity * pulse), 0, 170);
        for (int index = 0; index < spotlights.size(); index++) {
            BeamSpec first = spotlights.get(index);
            BeamSpec second = spotlights.get((index + 1) % spotlights.size());
            Vec3 a = first.endpointWorld.m_82546_(cameraPosition).m_82549_(first.normal.m_82490_(0.075));
            Vec3 b = second.endpointWorld.m_82546_(cameraPosition).m_82549_(second.normal.m_82490_(0.075));
            drawCrossBeam(consumer, pose, a, b, 0.30F, 0.30F, 244, 248, 255, alpha);
        }
    }

    /**
     * Four exhaust plumes hang from ports on the body. Each port gives its x and y hardpoint
     * offsets and a signed sideways factor, so left ports drift left and right ports drift right.
     * A slow sine pulse between 0.58 and 1.0 sets length, spread and alpha; at pulse 1 a plume is
     * 1.5 body sizes long. Each plume is a wide pale billboard plus a narrow brighter one in a
     * single batch.
     */
    private static void renderVentingPlumes(MultiBufferSource.BufferSource buffers, Matrix4f pose,
                                            Vec3 cameraPosition, Vec3 stationPosition, Vec3 right,
                                            Vec3 up, float bodySize, float partialTick) {
        double age = NemesisPlanetaryClientState.ageTicks(partialTick);
        RenderType plumeType = RenderType.m_110473_(BEAM_TEXTURE);
        VertexConsumer consumer = buffers.m_6299_(plumeType);
        double[][] ports = {{-0.30, -0.08, -1.0}, {0.30, -0.08, 1.0},
            {-0.12, -0.27, -0.55}, {0.12, -0.27, 0.55}};
        for (int index = 0; index < ports.length; index++) {
            double pulse = 0.58 + 0.42 * Math.abs(Math.sin(age * 0.035 + index * 1.71));
            double length = bodySize * (0.78 + pulse * 0.72);
            double spread = ports[index][2] * bodySize * (0.28 + pulse * 0.14);
            Vec3 source = hardpoint(stationPosition, right, up, bodySize, ports[index][0], ports[index][1]);
            Vec3 target = source.m_82549_(up.m_82490_(-length)).m_82549_(right.m_82490_(spread));
            Vec3 startRelative = source.m_82546_(cameraPosition);
            Vec3 endRelative = target.m_82546_(cameraPosition);
            int alpha = Mth.m_14045_((int) (40.0 + pulse * 42.0), 0, 92);
            drawBillboardBeam(consumer, pose, startRelative, endRelative, bodySize * 0.025F,
                bodySize * 0.18F, 204, 220, 232, alpha);
            drawBillboardBeam(consumer, pose, startRelative, endRelative, bodySize * 0.010F,
                bodySize * 0.06F, 242, 247, 250, Mth.m_14045_((int) (62.0 + pulse * 54.0), 0, 128));
        }
        buffers.m_109912_(plumeType);
    }

    /**
     * Draws a fading streak from a body anchor to the target of each launch event under 45 ticks
     * old. Alpha falls linearly: at age 22 with partial tick 0, progress is 0.5 and alpha is half
     * the event intensity. Targets more than 1200 blocks away horizontally are pulled toward the
     * sky as in resolveBeamHit. The batch is ended only when at least one streak was emitted.
     */
    private static void renderPayloadStreak(
        MultiBufferSource.BufferSource buffers, Matrix4f pose, Vec3 cameraPosition, Vec3 stationWorld,
        Vec3 right, Vec3 up, float bodySize, float partialTick) {
        List<NemesisOrbitClientState.VisualEventSnapshot> events =
            NemesisOrbitClientState.recentVisualEvents(44);
        if (events.isEmpty()) {
            return;
        }
        RenderType renderType = RenderType.m_110473_(BEAM_TEXTURE);
        VertexConsumer consumer = buffers.m_6299_(renderType);
        boolean drew = false;
        double[][] launchAnchors = {
            {-0.30, -0.10}, {0.30, -0.10}, {-0.12, -0.29}, {0.12, -0.29}
        };
        for (NemesisOrbitClientState.VisualEventSnapshot event : events) {
            NemesisVisualEventType type = event.type();
            int age = NemesisOrbitClientState.visualEventAgeTicks(event);
            if (age < 0 || age > 44 || !event.hasTarget() || !isLaunchEvent(type)) {
                continue;
            }
            float progress = Mth.m_14036_((age + partialTick) / 44.0F, 0.0F, 1.0F);
            float alpha = (1.0F - progress) * event.intensity();
            if (alpha <= 0.004F) {
                continue;
            }
            // floorMod keeps the anchor index in 0..3 even for negative serials, and the serial
            // spreads launches across the four anchors.
            int anchorIndex = Math.floorMod(event.serial(), launchAnchors.length);
            Vec3 source = hardpoint(stationWorld, right, up, bodySize,
                launchAnchors[anchorIndex][0], launchAnchors[anchorIndex][1]);
            Vec3 targetSurface = event.target();
            double horizontalDistance = Math.hypot(targetSurface.f_82479_ - cameraPosition.f_82479_,
                targetSurface.f_82481_ - cameraPosition.f_82481_);
            Vec3 endpoint = horizontalDistance <= 1200.0
                ? targetSurface : projectDistantFootprint(cameraPosition, targetSurface);
            Vec3 startRelative = source.m_82546_(cameraPosition);
            Vec3 endRelative = endpoint.m_82546_(cameraPosition);
            // Width by event type: rods and salvos are widest at 2.8, pods narrowest of the named
            // types at 1.3, and anything else, including muzzle flashes and light payloads, is
            // 1.05.
            float width = switch (type) {
                case POD_LAUNCH -> 1.30F;
                case KINETIC_LAUNCH -> 1.90F;
                case ROD_LAUNCH, PLANETARY_SALVO -> 2.80F;
                case PAYLOAD_HEAVY -> 1.90F;
                default -> 1.05F;
            };
            int red = type == NemesisVisualEventType.PAYLOAD_LIGHT ? 190 : 255;
            int green = type == NemesisVisualEventType.PAYLOAD_LIGHT ? 255 : 108;
            int blue = type == NemesisVisualEventType.PAYLOAD_LIGHT ? 168 : 42;
            drawBillboardBeam(consumer, pose, startRelative, endRelative,
                Math.max(0.12F, width * 0.10F), width, red, green, blue,
                Mth.m_14045_((int) (155.0F * alpha), 0, 190));
            drawBillboardBeam(consumer, pose, startRelative, endRelative,
                Math.max(0.08F, width * 0.035F), Math.max(0.18F, width * 0.24F),
                255, 226, 178, Mth.m_14045_((int) (185.0F * alpha), 0, 215));
            drew = true;
        }
        if (drew) {
            buffers.m_109912_(renderType);
        }
    }

    /**
     * The set of event types that count as launches, used by both the streaks and the weapon
     * flashes.
     */
    private static boolean isLaunchEvent(NemesisVisualEventType type) {
        return type == NemesisVisualEventType.MUZZLE_FLASH
            || type == NemesisVisualEventType.PAYLOAD_LIGHT
            || type == NemesisVisualEventType.PAYLOAD_HEAVY
            || type == NemesisVisualEventType.POD_LAUNCH
            || type == NemesisVisualEventType.KINETIC_LAUNCH
            || type == NemesisVisualEventType.ROD_LAUNCH
            || type == NemesisVisualEventType.PLANETARY_SALVO;
    }

    /**
     * Points are camera-relative, so the midpoint's squared length is the squared distance from
     * the camera; this keeps the same order as the true distance without a square root.
     */
    private static double beamMidpointDistanceSqr(BeamSpec beam) {
        return beam.startRelative.m_82549_(beam.endRelative).m_82490_(0.5).m_82556_();
    }

    /**
     * Draws either the soft outer haze or the bright core of a beam as a volumetric cone. The
     * outer pass widens the source up to 2.45× for MAIN and keeps alpha at or below 48. The core
     * narrows to about a third of the width, with floors of 0.10 and 0.18. For example, a MAIN
     * core at intensity 0.78 gets alpha 210 × 0.78 = 163, under its 190 cap. Colours shift toward
     * magenta as jammer strength rises.
     */
    private static void drawSoftBeamLayer(VertexConsumer consumer, Matrix4f pose, BeamSpec beam, boolean outer) {
        if (beam.intensity <= 0.004F || beam.startRelative.m_82557_(beam.endRelative) < 0.01) {
            return;
        }
        float jammer = NemesisOrbitClientState.jammerStrength();
        boolean warmSpotlight = beam.kind == BeamKind.SPOTLIGHT && jammer <= 0.55F;
        int red;
        int green;
        int blue;
        int alpha;
        float startWidth;
        float endWidth;
        if (outer) {
            red = warmSpotlight ? 226 : (jammer > 0.15F ? 178 : 255);
            green = warmSpotlight ? 236 : (jammer > 0.15F ? 34 : 34);
            blue = warmSpotlight ? 255 : (jammer > 0.15F ? 76 : 28);
            alpha = Mth.m_14045_((int) ((beam.kind == BeamKind.MAIN ? 42.0F
                : warmSpotlight ? 30.0F : 28.0F) * beam.intensity), 0, 48);
            startWidth = beam.startWidth * (beam.kind == BeamKind.MAIN ? 2.45F : 1.45F);
            endWidth = beam.endWidth * (warmSpotlight ? 1.62F
                : (beam.kind == BeamKind.MAIN ? 1.65F : 1.18F));
        } else {
            red = warmSpotlight ? 246 : 255;
            green = warmSpotlight ? 250 : (jammer > 0.55F ? 116 : (beam.kind == BeamKind.MAIN ? 58 : 88));
            blue = warmSpotlight ? 255 : (jammer > 0.55F ? 178 : 54);
            alpha = Mth.m_14045_((int) ((beam.kind == BeamKind.MAIN ? 210.0F
                : warmSpotlight ? 184.0F : 190.0F) * beam.intensity), 0,
                warmSpotlight ? 214 : 190);
            startWidth = Math.max(0.10F, beam.startWidth * 0.34F);
            endWidth = Math.max(0.18F, beam.endWidth * (warmSpotlight ? 0.34F
                : (beam.kind == BeamKind.MAIN ? 0.38F : 0.22F)));
        }

        // The outer haze uses 6 sides and the core 8; drawVolumetricBeam raises any side count
        // below 4 to 4.
        drawVolumetricBeam(consumer, pose, beam.startRelative, beam.endRelative,
            startWidth, endWidth, red, green, blue, alpha, outer ? 6 : 8);
    }

    /**
     * Two nested cones: a wide faint one with 12 sides and a narrower brighter one with 10. Jammer
     * strength widens the outer end by up to 35%. For an end width of 18 with no jammer, the outer
     * end is 20.7 across and the inner 7.56; the floors of 4 and 1.6 keep narrow spotlights
     * visible.
     */
    private static void drawSpotlightCone(VertexConsumer consumer, Matrix4f pose, BeamSpec beam) {
        if (beam.intensity <= 0.004F || beam.startRelative.m_82557_(beam.endRelative) < 0.01) {
            return;
        }
        float jammer = NemesisOrbitClientState.jammerStrength();
        float distortion = 1.0F + jammer * 0.35F;
        drawVolumetricBeam(consumer, pose, beam.startRelative, beam.endRelative,
            Math.max(0.20F, beam.startWidth * 1.25F),
            Math.max(4.0F, beam.endWidth * 1.15F * distortion),
            jammer > 0.55F ? 210 : 238, jammer > 0.55F ? 224 : 246, 255,
            Mth.m_14045_((int) (38.0F * beam.intensity), 0, 62), 12);
        drawVolumetricBeam(consumer, pose, beam.startRelative, beam.endRelative,
            Math.max(0.12F, beam.startWidth * 0.42F), Math.max(1.6F, beam.endWidth * 0.42F),
            250, 252, 255, Mth.m_14045_((int) (76.0F * beam.intensity), 0, 102), 10);
    }

    /**
     * Builds a frame around the beam axis, using world up as reference unless the axis is within
     * about 26° of vertical, where world X is used. It then emits a truncated cone of quads
     * between the start and end circles. Radii are half the widths, with floors of 0.015 and
     * 0.025. Each facet spans u from 0 to 1 around and v from 0 to 1 along the beam. Zero alpha or
     * a near-zero length emits nothing.
     */
    private static void drawVolumetricBeam(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end,
                                           float startWidth, float endWidth, int red, int green,
                                           int blue, int alpha, int sides) {
        if (alpha <= 0) {
            return;
        }
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 forward = axis.m_82541_();
        Vec3 reference = Math.abs(forward.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 right = forward.m_82537_(reference).m_82541_();
        Vec3 up = forward.m_82537_(right).m_82541_();
        double startRadius = Math.max(0.015, startWidth * 0.5);
        double endRadius = Math.max(0.025, endWidth * 0.5);
        int segments = Math.max(4, sides);
        for (int index = 0; index < segments; index++) {
            double a0 = Math.PI * 2.0 * index / segments;
            double a1 = Math.PI * 2.0 * (index + 1) / segments;
            Vec3 s0 = start.m_82549_(right.m_82490_(Math.cos(a0) * startRadius))
                .m_82549_(up.m_82490_(Math.sin(a0) * startRadius));
            Vec3 s1 = start.m_82549_(right.m_82490_(Math.cos(a1) * startRadius))
                .m_82549_(up.m_82490_(Math.sin(a1) * startRadius));
            Vec3 e1 = end.m_82549_(right.m_82490_(Math.cos(a1) * endRadius))
                .m_82549_(up.m_82490_(Math.sin(a1) * endRadius));
            Vec3 e0 = end.m_82549_(right.m_82490_(Math.cos(a0) * endRadius))
                .m_82549_(up.m_82490_(Math.sin(a0) * endRadius));
            texturedWorldVertex(consumer, pose, s0, red, green, blue, alpha, 0.0F, 0.0F);
            texturedWorldVertex(consumer, pose, s1, red, green, blue, alpha, 1.0F, 0.0F);
            texturedWorldVertex(consumer, pose, e1, red, green, blue, alpha, 1.0F, 1.0F);
            texturedWorldVertex(consumer, pose, e0, red, green, blue, alpha, 0.0F, 1.0F);
        }
    }

    /**
     * Emits one quad along the beam, turned toward the viewer. Points are camera-relative, so the
     * negated midpoint points to the camera, and the width axis is perpendicular to both the beam
     * and that direction. If the beam points straight at the viewer, world up or X is used
     * instead.
     */
    private static void drawBillboardBeam(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end,
                                          float startWidth, float endWidth, int red, int green,
                                          int blue, int alpha) {
        if (alpha <= 0) {
            return;
        }
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 forward = axis.m_82541_();
        Vec3 toViewer = start.m_82549_(end).m_82490_(0.5).m_82490_(-1.0);
        if (toViewer.m_82556_() < 1.0E-8) {
            toViewer = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 side = forward.m_82537_(toViewer.m_82541_());
        if (side.m_82556_() < 1.0E-8) {
            Vec3 fallback = Math.abs(forward.f_82480_) < 0.92 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
            side = forward.m_82537_(fallback);
        }
        side = side.m_82541_();
        Vec3 startSide = side.m_82490_(Math.max(0.02F, startWidth) * 0.5);
        Vec3 endSide = side.m_82490_(Math.max(0.02F, endWidth) * 0.5);
        Vec3 a = start.m_82546_(startSide);
        Vec3 b = start.m_82549_(startSide);
        Vec3 c = end.m_82549_(endSide);
        Vec3 d = end.m_82546_(endSide);
        texturedWorldVertex(consumer, pose, a, red, green, blue, alpha, 0.0F, 0.0F);
        texturedWorldVertex(consumer, pose, b, red, green, blue, alpha, 1.0F, 0.0F);
        texturedWorldVertex(consumer, pose, c, red, green, blue, alpha, 1.0F, 1.0F);
        texturedWorldVertex(consumer, pose, d, red, green, blue, alpha, 0.0F, 1.0F);
    }

    /**
     * Places a soft decal where a beam meets the surface: a radial fan fading to clear at the rim
     * and a thin ring at 78% of the radius. Radius is endWidth × 1.3 clamped to 2.8..7 for MAIN
     * and 1.7..4.4 otherwise. A 12-wide main beam clamps to 7, while a 1.55 search beam gives
     * 2.015. Spotlights, faint beams and beams without a reticle get none.
     */
    private static void renderSoftSurfaceMarker(MultiBufferSource.BufferSource buffers, Matrix4f pose,
                                                BeamSpec beam, Vec3 cameraPosition) {
        if (!beam.allowReticle || beam.intensity <= 0.03F || beam.kind == BeamKind.SPOTLIGHT) {
            return;
        }
        Vec3 center = beam.endpointWorld.m_82546_(cameraPosition)
            .m_82549_(beam.normal.m_82490_(0.045));
        RenderType type = NemesisRenderTypes.surfaceDecal(RETICLE_TEXTURE);
        VertexConsumer consumer = buffers.m_6299_(type);
        float radius = Mth.m_14036_(beam.endWidth * 1.30F,
            beam.kind == BeamKind.MAIN ? 2.8F : 1.7F,
            beam.kind == BeamKind.MAIN ? 7.0F : 4.4F);
        int red = 255;
        int green = beam.kind == BeamKind.MAIN ? 44 : 72;
        int blue = 38;
        int centerAlpha = Mth.m_14045_((int) ((beam.kind == BeamKind.MAIN ? 42.0F : 34.0F)
            * beam.intensity), 0, 54);
        drawSurfaceRadialFanTriangles(consumer, pose, center, beam.normal, radius,
            red, green, blue, centerAlpha, 32);
        drawSurfaceAnnulusTriangles(consumer, pose, center, beam.normal, radius * 0.78F,
            Math.max(0.08F, radius * 0.035F), red, Math.min(255, green + 18),
            Math.min(255, blue + 12), Mth.m_14045_((int) (58.0F * beam.intensity), 0, 72), 36);
        // Each marker ends its own decal batch, so markers are drawn one beam at a time in sorted
        // order.
        buffers.m_109912_(type);
    }

    /**
     * Triangle fan around the centre with at least 12 slices. The centre vertex carries the given
     * alpha and the rim vertices alpha 0, so the decal fades outward. UVs map the circle onto the
     * texture around (0.5, 0.5).
     */
    private static void drawSurfaceRadialFanTriangles(VertexConsumer consumer, Matrix4f pose,
                                                      Vec3 center, Vec3 normal, float radius,
                                                      int red, int green, int blue, int centerAlpha,
                                                      int segments) {
        Vec3[] basis = surfaceBasis(normal);
        Vec3 tangent = basis[0];
        Vec3 bitangent = basis[1];
        int slices = Math.max(12, segments);
        for (int index = 0; index < slices; index++) {
            double a0 = Math.PI * 2.0 * index / slices;
            double a1 = Math.PI * 2.0 * (index + 1) / slices;
            Vec3 p0 = center.m_82549_(tangent.m_82490_(Math.cos(a0) * radius))
                .m_82549_(bitangent.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = center.m_82549_(tangent.m_82490_(Math.cos(a1) * radius))
                .m_82549_(bitangent.m_82490_(Math.sin(a1) * radius));
            float u0 = 0.5F + 0.5F * (float) Math.cos(a0);
            float v0 = 0.5F + 0.5F * (float) Math.sin(a0);
            float u1 = 0.5F + 0.5F * (float) Math.cos(a1);
            float v1 = 0.5F + 0.5F * (float) Math.sin(a1);
            projectedVertex(consumer, pose, center, red, green, blue, centerAlpha, 0.5F, 0.5F);
            projectedVertex(consumer, pose, p0, red, green, blue, 0, u0, v0);
            projectedVertex(consumer, pose, p1, red, green, blue, 0, u1, v1);
        }
    }

    /**
     * Ring in the surface plane from radius − thickness to radius + thickness, with the inner edge
     * floored at 0.01. Each slice emits two triangles, with at least 12 slices.
     */
    private static void drawSurfaceAnnulusTriangles(VertexConsumer consumer, Matrix4f pose,
                                                    Vec3 center, Vec3 normal, float radius,
                                                    float thickness, int red, int green, int blue,
                                                    int alpha, int segments) {
        Vec3[] basis = surfaceBasis(normal);
        Vec3 tangent = basis[0];
        Vec3 bitangent = basis[1];
        double inner = Math.max(0.01, radius - thickness);
        double outer = radius + thickness;
        int slices = Math.max(12, segments);
        for (int index = 0; index < slices; index++) {
            double a0 = Math.PI * 2.0 * index / slices;
            double a1 = Math.PI * 2.0 * (index + 1) / slices;
            Vec3 inner0 = center.m_82549_(tangent.m_82490_(Math.cos(a0) * inner))
                .m_82549_(bitangent.m_82490_(Math.sin(a0) * inner));
            Vec3 outer0 = center.m_82549_(tangent.m_82490_(Math.cos(a0) * outer))
                .m_82549_(bitangent.m_82490_(Math.sin(a0) * outer));
            Vec3 inner1 = center.m_82549_(tangent.m_82490_(Math.cos(a1) * inner))
                .m_82549_(bitangent.m_82490_(Math.sin(a1) * inner));
            Vec3 outer1 = center.m_82549_(tangent.m_82490_(Math.cos(a1) * outer))
                .m_82549_(bitangent.m_82490_(Math.sin(a1) * outer));
            emitSurfaceTriangle(consumer, pose, inner0, outer0, outer1, red, green, blue, alpha);
            emitSurfaceTriangle(consumer, pose, inner0, outer1, inner1, red, green, blue, alpha);
        }
    }

    /**
     * One decal triangle with fixed UVs. The ring samples the same few texels for every slice
     * rather than mapping the texture around it.
     */
    private static void emitSurfaceTriangle(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c,
                                            int red, int green, int blue, int alpha) {
        projectedVertex(consumer, pose, a, red, green, blue, alpha, 0.5F, 0.5F);
        projectedVertex(consumer, pose, b, red, green, blue, alpha, 0.0F, 1.0F);
        projectedVertex(consumer, pose, c, red, green, blue, alpha, 1.0F, 1.0F);
    }

    /**
     * Writes only position, colour and UV. The decal triangles need no overlay, light or normal,
     * unlike texturedWorldVertex.
     */
    private static void projectedVertex(VertexConsumer consumer, Matrix4f pose, Vec3 position,
                                        int red, int green, int blue, int alpha, float u, float v) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
            .m_6122_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_5752_();
    }

    /**
     * Full vertex for beam geometry: position, colour, UV, the default overlay, the fixed light
     * value 15728880 and an upward normal.
     */
    private static void texturedWorldVertex(VertexConsumer consumer, Matrix4f pose, Vec3 position,
                                            int red, int green, int blue, int alpha, float u, float v) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
            .m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880).m_5601_(0.0F, 1.0F, 0.0F).m_5752_();
    }

    /**
     * Square centred at (centerX, centerY) in the billboard plane at depth z. Its v coordinate
     * runs from 1 at the bottom edge to 0 at the top, matching drawTexturedQuad.
     */
    private static void drawOffsetTexturedQuad(VertexConsumer consumer, Matrix4f pose, float centerX,
                                               float centerY,
                                               float size, int alpha, int red, int green, int blue,
                                               float z) {
        float half = size * 0.5F;
        texturedVertex(consumer, pose, centerX - half, centerY - half, z,
            red, green, blue, alpha, 0.0F, 1.0F);
        texturedVertex(consumer, pose, centerX + half, centerY - half, z,
            red, green, blue, alpha, 1.0F, 1.0F);
        texturedVertex(consumer, pose, centerX + half, centerY + half, z,
            red, green, blue, alpha, 1.0F, 0.0F);
        texturedVertex(consumer, pose, centerX - half, centerY + half, z,
            red, green, blue, alpha, 0.0F, 0.0F);
    }

    private static Vec3 projectDistantFootprint(Vec3 cameraPosition, Vec3 footprintWorld) {
        Vec3 horizonTarget = new Vec3(
            footprintWorld.f_82479_,
            Math.min(footprintWorld.f_82480_, cameraPosition.f_82480_ - 56.0),
            footprintWorld.f_82481_);
        Vec3 projected = NemesisPresentationMath.projectToSky(cameraPosition, horizonTarget);
        Vec3 toProjected = projected.m_82546_(cameraPosition);
        return cameraPosition.m_82549_(toProjected.m_82490_(0.96));
    }

    /**
     * Pushes the pose, moves to the projected station relative to the camera and applies the
     * camera rotation plus a 180° turn, so quads in the local XY plane face the viewer. It draws
     * the body layers, jammer ghosts, pulse ring and weapon flashes in that order, then pops the
     * pose. The push and pop must stay paired because the caller's pose stack is shared with the
     * rest of the level render.
     */
    private static void renderStationBody(
        PoseStack poseStack, MultiBufferSource.BufferSource buffers, Camera camera,
        Vec3 cameraPosition, Vec3 projectedStation, Vec3 stationDelta, double actualDistance,
        float bodySize, float bodyAlpha, float partialTick, NemesisOrbitPhase bodyPhase) {
        Vec3 relative = projectedStation.m_82546_(cameraPosition);
        poseStack.m_85836_();
        poseStack.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        float overheadMix = calculateOverheadMix(stationDelta, actualDistance);
        renderBodyLayers(poseStack, buffers, bodySize, bodyAlpha, overheadMix, bodyPhase, partialTick);
        renderJammerGhosts(poseStack, buffers, bodySize, bodyAlpha, overheadMix, partialTick);
        renderStationPulse(poseStack, buffers, bodySize, partialTick);
        renderWeaponFlash(poseStack, buffers, bodySize, partialTick);

        poseStack.m_85849_();
    }

    /**
     * The vertical share of the offset, |dy| / distance, maps to 0 at or below 0.44 and to 1 at or
     * above 0.74, with smoothStep in between. A ratio of 0.59 gives 0.5, an even blend of the side
     * and front art.
     */
    private static float calculateOverheadMix(Vec3 stationDelta, double actualDistance) {
        double verticalRatio = Math.abs(stationDelta.f_82480_) / Math.max(1.0, actualDistance);
        double normalized = Mth.m_14008_((verticalRatio - 0.44) / 0.30, 0.0, 1.0);
        return (float) smoothStep(normalized);
    }

    /**
     * Front and side alphas are bodyAlpha split by the overhead mix, so together they always add
     * up to bodyAlpha. Each visible view draws its glow first at 1.2× size, then the base art.
     * Glow strength is pulse (0.56 to 1.0) × phase weight × 0.72; at full weight and alpha that is
     * 0.72 × 255 = 183, under the 210 cap.
     */
    private static void renderBodyLayers(
        PoseStack poseStack, MultiBufferSource.BufferSource buffers, float bodySize,
        float bodyAlpha, float overheadMix, NemesisOrbitPhase bodyPhase, float partialTick) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        double phaseAge = NemesisPlanetaryClientState.active()
            ? NemesisPlanetaryClientState.ageTicks(partialTick)
            : NemesisOrbitClientState.phaseAgeTicks(partialTick);
        float pulse = 0.78F + 0.22F * (float) Math.sin(phaseAge * 0.11);
        // Locking phases glow fully, JAMMED nearly so, scanning phases at 0.72, AWAKENING at 0.82
        // and every other phase at 0.34.
        float phaseWeight = bodyPhase.locking() ? 1.0F
            : (bodyPhase == NemesisOrbitPhase.JAMMED ? 0.96F
            : (bodyPhase.scanning() ? 0.72F
            : (bodyPhase == NemesisOrbitPhase.AWAKENING ? 0.82F : 0.34F)));
        float frontAlpha = bodyAlpha * overheadMix;
        float sideAlpha = bodyAlpha * (1.0F - overheadMix);

        // The glow layer's strength follows the current phase.
        if (frontAlpha > 0.003F) {
            renderBodyTexture(buffers, pose, FRONT_GLOW_TEXTURE, bodySize * 1.20F,
                frontAlpha * pulse * phaseWeight * 0.72F, true);
            renderBodyTexture(buffers, pose, FRONT_TEXTURE, bodySize, frontAlpha, false);
        }
        if (sideAlpha > 0.003F) {
            renderBodyTexture(buffers, pose, SIDE_GLOW_TEXTURE, bodySize * 1.20F,
                sideAlpha * pulse * phaseWeight * 0.72F, true);
            renderBodyTexture(buffers, pose, SIDE_TEXTURE, bodySize, sideAlpha, false);
        }
    }

    /**
     * Above a jammer strength of 0.03, draws two tinted copies of the glow art displaced in
     * opposite directions, one cyan and one magenta, for whichever of the front and side views is
     * visible. Separation is bodySize × (0.006 + 0.015 × jammer); for example, bodySize 40 at full
     * jammer gives 0.84. Flicker varies between 0.45 and 1.0.
     */
    private static void renderJammerGhosts(
        PoseStack poseStack, MultiBufferSource.BufferSource buffers, float bodySize,
        float bodyAlpha, float overheadMix, float partialTick) {
        float jammer = NemesisOrbitClientState.jammerStrength();
        if (jammer <= 0.03F) {
            return;
        }
        double age = NemesisOrbitClientState.phaseAgeTicks(partialTick);
        float separation = bodySize * (0.006F + jammer * 0.015F);
        float flicker = 0.45F + 0.55F * (float) Math.abs(Math.sin(age * 0.73));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        float sideMix = 1.0F - overheadMix;
        if (overheadMix > 0.01F) {
            renderBodyTextureTinted(buffers, pose, FRONT_GLOW_TEXTURE, bodySize * 1.02F,
                bodyAlpha * jammer * flicker * overheadMix * 0.28F, 96, 238, 255,
                -separation, separation * 0.35F);
            renderBodyTextureTinted(buffers, pose, FRONT_GLOW_TEXTURE, bodySize * 1.02F,
                bodyAlpha * jammer * (1.0F - flicker * 0.35F) * overheadMix * 0.22F,
                255, 48, 180, separation, -separation * 0.45F);
        }
        if (sideMix > 0.01F) {
            renderBodyTextureTinted(buffers, pose, SIDE_GLOW_TEXTURE, bodySize * 1.02F,
                bodyAlpha * jammer * flicker * sideMix * 0.28F, 96, 238, 255,
                -separation, separation * 0.35F);
            renderBodyTextureTinted(buffers, pose, SIDE_GLOW_TEXTURE, bodySize * 1.02F,
                bodyAlpha * jammer * (1.0F - flicker * 0.35F) * sideMix * 0.22F,
                255, 48, 180, separation, -separation * 0.45F);
        }
    }

    /**
     * Draws one expanding ring per frame, chosen by priority: an active planetary event, then the
     * first 180 ticks of AWAKENING, then the last visual event if it is a pulse type. The diameter
     * grows as bodySize × 2 × (0.52 + progress × expansion). For a SECTOR_PING at age 48 of 96,
     * progress is 0.5 and expansion 50, so the ring is 51.04 body sizes across. Alpha is 42 ×
     * intensity, or 58 for planetary rings, capped at 86.
     */
    private static void renderStationPulse(
        PoseStack poseStack, MultiBufferSource.BufferSource buffers, float bodySize, float partialTick) {
        NemesisOrbitPhase phase = NemesisOrbitClientState.currentPhase();
        int age = NemesisOrbitClientState.visualEventAgeTicks();
        NemesisVisualEventType type = NemesisOrbitClientState.lastEventType();
        double phaseAge = NemesisOrbitClientState.phaseAgeTicks(partialTick);
        boolean planetaryCharge = NemesisPlanetaryClientState.active();
        boolean awakeningSnapPulse = phase == NemesisOrbitPhase.AWAKENING && phaseAge <= 180.0;
        boolean activePulse = age >= 0 && (
            type == NemesisVisualEventType.SECTOR_PING
            || type == NemesisVisualEventType.SCAN_PULSE
            || type == NemesisVisualEventType.AUTHORIZATION
            || type == NemesisVisualEventType.JAMMER_HIT
            || type == NemesisVisualEventType.DOCTRINE_SHIFT
            || type == NemesisVisualEventType.PLANETARY_CORE_CHARGE
            || type == NemesisVisualEventType.PLANETARY_BEAM);
        if (!planetaryCharge && !awakeningSnapPulse && !activePulse) {
            return;
        }
        NemesisVisualEventType colorType = type;
        boolean planetaryVenting = false;
        float progress;
        float intensity;
        float expansion;
        // Planetary rings ignore the last event. RETURNING and INACTIVE give none, VENTING repeats
        // a faint pale ring every 180 ticks, and other phases repeat a 92-tick ring that grows
        // with severity and brightens with whiteout.
        if (planetaryCharge) {
            NemesisPlanetaryPhase planetary = NemesisPlanetaryClientState.phase();
            double planetaryAge = NemesisPlanetaryClientState.ageTicks(partialTick);
            if (planetary == NemesisPlanetaryPhase.RETURNING
                    || planetary == NemesisPlanetaryPhase.INACTIVE) {
                return;
            }
            if (planetary == NemesisPlanetaryPhase.VENTING) {
                planetaryVenting = true;
                progress = (float) (planetaryAge % 180.0 / 180.0);
                intensity = (0.16F + NemesisPlanetaryClientState.severity() * 0.025F)
                    * (1.0F - progress * 0.52F);
                expansion = 1.6F;
                colorType = NemesisVisualEventType.THRUSTER;
            } else {
                progress = (float) (planetaryAge % 92.0 / 92.0);
                intensity = (0.54F + NemesisPlanetaryClientState.whiteoutIntensity(partialTick) * 0.82F)
                    * (1.0F - progress * 0.72F);
                expansion = 3.6F + NemesisPlanetaryClientState.severity() * 0.8F;
                colorType = NemesisVisualEventType.PLANETARY_CORE_CHARGE;
            }
        } else if (awakeningSnapPulse) {
            progress = Mth.m_14036_((float) (phaseAge / 180.0), 0.0F, 1.0F);
            intensity = (1.0F - progress) * 0.82F;
            expansion = 50.0F;
            colorType = NemesisVisualEventType.SCAN_PULSE;
        } else {
            // SECTOR_PING lasts 96 ticks, PLANETARY_CORE_CHARGE 160 and any other pulse event 58;
            // after that no ring is drawn.
            int duration = type == NemesisVisualEventType.SECTOR_PING ? 96
                : (type == NemesisVisualEventType.PLANETARY_CORE_CHARGE ? 160 : 58);
            if (age > duration) {
                return;
            }
            progress = Mth.m_14036_((age + partialTick) / duration, 0.0F, 1.0F);
            intensity = NemesisOrbitClientState.lastEventIntensity() * (1.0F - progress);
            expansion = type == NemesisVisualEventType.SECTOR_PING ? 50.0F
                : (type == NemesisVisualEventType.AUTHORIZATION ? 18.0F
                : (type == NemesisVisualEventType.DOCTRINE_SHIFT ? 28.0F
                : (type == NemesisVisualEventType.PLANETARY_CORE_CHARGE ? 36.0F : 12.0F)));
        }
        float diameter = bodySize * 2.0F * (0.52F + progress * expansion);
        int red;
        int green;
        int blue;
        // Jammer hits are cyan and venting rings pale grey. The planetary charge and beam types
        // are warm white, and everything else, including the awakening ring, is red.
        if (colorType == NemesisVisualEventType.JAMMER_HIT) {
            red = 96;
            green = 220;
            blue = 255;
        } else if (planetaryVenting) {
            red = 214;
            green = 228;
            blue = 238;
        } else if (colorType != NemesisVisualEventType.PLANETARY_CORE_CHARGE
                && colorType != NemesisVisualEventType.PLANETARY_BEAM) {
            red = 255;
            green = 36;
            blue = 42;
        } else {
            red = 255;
            green = 226;
            blue = 174;
        }
        int alpha = Mth.m_14045_((int) ((planetaryCharge ? 58.0F : 42.0F) * intensity), 0, 86);
        if (alpha <= 0) {
            return;
        }
        RenderType renderType = RenderType.m_110473_(PULSE_TEXTURE);
        VertexConsumer consumer = buffers.m_6299_(renderType);
        drawTexturedQuad(consumer, poseStack.m_85850_().m_252922_(), diameter, alpha,
            red, green, blue);
        buffers.m_109912_(renderType);
    }

    /**
     * Flashes at launch anchors for launch, charge, authorization and planetary-charge events.
     * Each flash fades linearly over 30 ticks, 38 for heavy payloads, rods and salvos, or 48 for
     * charge events, and charge events also throb with a sine. The radius is bodySize × a per-type
     * scale × intensity, clamped to 2..32. Each flash is a coloured halo at 1.7× that size plus a
     * warm core, placed at z −0.025 and −0.030 away from the body quads at z 0.
     */
    private static void renderWeaponFlash(
        PoseStack poseStack, MultiBufferSource.BufferSource buffers, float bodySize, float partialTick) {
        List<NemesisOrbitClientState.VisualEventSnapshot> events =
            NemesisOrbitClientState.recentVisualEvents(60);
        if (events.isEmpty()) {
            return;
        }
        RenderType renderType = RenderType.m_110473_(FLARE_TEXTURE);
        VertexConsumer consumer = buffers.m_6299_(renderType);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        boolean drew = false;
        double[][] launchAnchors = {
            {-0.27, -0.10}, {0.27, -0.10}, {-0.10, -0.27}, {0.10, -0.27}
        };
        for (NemesisOrbitClientState.VisualEventSnapshot event : events) {
            NemesisVisualEventType type = event.type();
            boolean charging = type == NemesisVisualEventType.HARDPOINT_CHARGE;
            boolean flashEvent = isLaunchEvent(type) || charging
                || type == NemesisVisualEventType.AUTHORIZATION
                || type == NemesisVisualEventType.PLANETARY_CORE_CHARGE;
            if (!flashEvent) {
                continue;
            }
            int age = NemesisOrbitClientState.visualEventAgeTicks(event);
            int duration = (!charging && type != NemesisVisualEventType.PLANETARY_CORE_CHARGE)
                ? (type == NemesisVisualEventType.PLANETARY_SALVO
                    || type == NemesisVisualEventType.ROD_LAUNCH
                    || type == NemesisVisualEventType.PAYLOAD_HEAVY ? 38 : 30) : 48;
            if (age < 0 || age > duration) {
                continue;
            }
            float progress = Mth.m_14036_((age + partialTick) / duration, 0.0F, 1.0F);
            float pulse = charging ? 0.60F + 0.40F * (float) Math.sin((age + partialTick) * 0.65F) : 1.0F;
            float intensity = event.intensity() * (1.0F - progress) * pulse;
            if (intensity <= 0.01F) {
                continue;
            }
            // Picks the anchor from the event serial, as the streaks do, but these anchors sit
            // slightly closer in (0.27 and 0.10 against 0.30 and 0.12).
            int anchorIndex = Math.floorMod(event.serial(), launchAnchors.length);
            float x = (float) (launchAnchors[anchorIndex][0] * bodySize);
            float y = (float) (launchAnchors[anchorIndex][1] * bodySize);
            float scale = switch (type) {
                case MUZZLE_FLASH, KINETIC_LAUNCH -> 0.46F;
                case PAYLOAD_LIGHT -> 0.38F;
                case PAYLOAD_HEAVY -> 0.56F;
                case POD_LAUNCH -> 0.40F;
                case ROD_LAUNCH, PLANETARY_SALVO -> 0.62F;
                default -> charging ? 0.30F : 0.42F;
            };
            float radius = Mth.m_14036_(bodySize * scale * intensity, 2.0F, 32.0F);
            int red = type == NemesisVisualEventType.PAYLOAD_LIGHT ? 174 : 255;
            int green = type == NemesisVisualEventType.PAYLOAD_LIGHT ? 255 : (charging ? 168 : 72);
            int blue = type == NemesisVisualEventType.PAYLOAD_LIGHT ? 162 : (charging ? 78 : 28);
            drawOffsetTexturedQuad(consumer, pose, x, y, radius * 1.70F,
                Mth.m_14045_((int) (108.0F * intensity), 0, 168), red, green, blue, -0.025F);
            drawOffsetTexturedQuad(consumer, pose, x, y, radius,
                Mth.m_14045_((int) (242.0F * intensity), 0, 255), 255, 230, 188, -0.030F);
            drew = true;
        }
        if (drew) {
            buffers.m_109912_(renderType);
        }
    }

    /**
     * Opaque-white-tinted square of the given texture centred on the billboard origin. Glow layers
     * are capped at alpha 210 and base art at 255, and an alpha rounding to 0 skips both the draw
     * and the batch.
     */
    private static void renderBodyTexture(
        MultiBufferSource.BufferSource buffers, Matrix4f pose, ResourceLocation texture, float size,
        float alpha, boolean glowLayer) {
        int alphaValue = Mth.m_14045_((int) (alpha * 255.0F), 0, glowLayer ? 210 : 255);
        if (alphaValue <= 0) {
            return;
        }
        RenderType type = RenderType.m_110473_(texture);
        VertexConsumer consumer = buffers.m_6299_(type);
        drawTexturedQuad(consumer, pose, size, alphaValue, 255, 255, 255);
        buffers.m_109912_(type);
    }

    /**
     * Like renderBodyTexture, but tinted, shifted by (offsetX, offsetY) and placed at z −0.025,
     * with alpha always capped at 210.
     */
    private static void renderBodyTextureTinted(
        MultiBufferSource.BufferSource buffers, Matrix4f pose, ResourceLocation texture, float size,
        float alpha, int red, int green, int blue, float offsetX, float offsetY) {
        int alphaValue = Mth.m_14045_((int) (alpha * 255.0F), 0, 210);
        if (alphaValue <= 0) {
            return;
        }
        RenderType type = RenderType.m_110473_(texture);
        VertexConsumer consumer = buffers.m_6299_(type);
        float half = size * 0.5F;
        float z = -0.025F;
        texturedVertex(consumer, pose, -half + offsetX, -half + offsetY, z, red, green, blue, alphaValue, 0.0F, 1.0F);
        texturedVertex(consumer, pose, half + offsetX, -half + offsetY, z, red, green, blue, alphaValue, 1.0F, 1.0F);
        texturedVertex(consumer, pose, half + offsetX, half + offsetY, z, red, green, blue, alphaValue, 1.0F, 0.0F);
        texturedVertex(consumer, pose, -half + offsetX, half + offsetY, z, red, green, blue, alphaValue, 0.0F, 0.0F);
        buffers.m_109912_(type);
    }

    /**
     * Flat ring in the local XY plane at depth z, from radius − width (floored at 0) to radius +
     * width, with each segment drawn double-sided.
     */
    private static void drawSkyAnnulus(VertexConsumer consumer, Matrix4f pose, float radius,
                                       float width, int red, int green, int blue, int alpha,
                                       int segments, float z) {
        float inner = Math.max(0.0F, radius - width);
        float outer = radius + width;
        for (int index = 0; index < segments; index++) {
            double a0 = Math.PI * 2.0 * index / segments;
            double a1 = Math.PI * 2.0 * (index + 1) / segments;
            Vec3 outer0 = new Vec3(Math.cos(a0) * outer, Math.sin(a0) * outer, z);
            Vec3 outer1 = new Vec3(Math.cos(a1) * outer, Math.sin(a1) * outer, z);
            Vec3 inner1 = new Vec3(Math.cos(a1) * inner, Math.sin(a1) * inner, z);
            Vec3 inner0 = new Vec3(Math.cos(a0) * inner, Math.sin(a0) * inner, z);
            drawQuadBothSides(consumer, pose, outer0, outer1, inner1, inner0, red, green, blue, alpha);
        }
    }

    /**
     * Splits the beam into segments whose widths follow t^taper between the start and end widths.
     * With taper 1.55 the halfway point is only 0.5^1.55 ≈ 0.34 of the way to the end width. Alpha
     * rises from 0.88 to 1.0 of the given value toward the end.
     */
    private static void drawSegmentedCrossBeam(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end,
                                               float startWidth, float endWidth, int red, int green,
                                               int blue, int alpha, int segments, double taper) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 0.000001) {
            return;
        }
        int count = Math.max(1, segments);
        for (int index = 0; index < count; index++) {
            double t0 = index / (double) count;
            double t1 = (index + 1) / (double) count;
            Vec3 segmentStart = start.m_82549_(axis.m_82490_(t0));
            Vec3 segmentEnd = start.m_82549_(axis.m_82490_(t1));
            float w0 = (float) Mth.m_14139_(Math.pow(t0, taper), startWidth, endWidth);
            float w1 = (float) Mth.m_14139_(Math.pow(t1, taper), startWidth, endWidth);
            int segmentAlpha = Mth.m_14045_((int) (alpha * (0.88 + 0.12 * t1)), 0, 255);
            drawCrossBeam(consumer, pose, segmentStart, segmentEnd, w0, w1,
                red, green, blue, segmentAlpha);
        }
    }

    /**
     * Two crossed ribbons, so the beam keeps some width from any side. The first ribbon lies
     * horizontally across the beam; the second is perpendicular to both the beam and the first. A
     * vertical beam falls back to world X and then world Z.
     */
    private static void drawCrossBeam(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end,
                                      float startWidth, float endWidth, int red, int green,
                                      int blue, int alpha) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 0.000001 || alpha <= 0) {
            return;
        }
        Vec3 forward = axis.m_82541_();
        Vec3 sideA = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        if (sideA.m_82556_() < 0.000001) {
            sideA = new Vec3(1.0, 0.0, 0.0);
        } else {
            sideA = sideA.m_82541_();
        }
        Vec3 sideB = forward.m_82537_(sideA);
        if (sideB.m_82556_() < 0.000001) {
            sideB = new Vec3(0.0, 0.0, 1.0);
        } else {
            sideB = sideB.m_82541_();
        }
        drawTaperedRibbon(consumer, pose, start, end, sideA, startWidth, endWidth, red, green, blue, alpha);
        drawTaperedRibbon(consumer, pose, start, end, sideB, startWidth, endWidth, red, green, blue, alpha);
    }

    /**
     * Flat quad from start to end, offset by half the width each way along the given side vector.
     */
    private static void drawTaperedRibbon(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end,
                                          Vec3 side, float startWidth, float endWidth,
                                          int red, int green, int blue, int alpha) {
        Vec3 startSide = side.m_82490_(startWidth * 0.5);
        Vec3 endSide = side.m_82490_(endWidth * 0.5);
        Vec3 a = start.m_82546_(startSide);
        Vec3 b = start.m_82549_(startSide);
        Vec3 c = end.m_82549_(endSide);
        Vec3 d = end.m_82546_(endSide);
        drawQuadBothSides(consumer, pose, a, b, c, d, red, green, blue, alpha);
    }

    /**
     * Five bands, a fifth of a cycle apart, travel along the beam every 38 ticks, eased by
     * smoothStep. They widen from 0.72× to 1.07× the width as they go and fade as their cycle
     * advances.
     */
    private static void drawTravelingScannerBands(VertexConsumer consumer, Matrix4f pose, Vec3 start,
                                                  Vec3 end, float width, double age, float intensity) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 0.000001) {
            return;
        }
        Vec3 forward = axis.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        if (side.m_82556_() < 0.000001) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.m_82541_();
        }
        for (int index = 0; index < 5; index++) {
            double raw = age / 38.0 + index / 5.0;
            raw -= Math.floor(raw);
            double travel = smoothStep(raw);
            Vec3 center = start.m_82549_(axis.m_82490_(travel));
            Vec3 thickness = forward.m_82490_(Math.max(0.45, width * 0.13));
            Vec3 span = side.m_82490_(width * (0.72 + 0.35 * travel));
            Vec3 a = center.m_82546_(thickness).m_82546_(span);
            Vec3 b = center.m_82546_(thickness).m_82549_(span);
            Vec3 c = center.m_82549_(thickness).m_82549_(span);
            Vec3 d = center.m_82549_(thickness).m_82546_(span);
            int alpha = Mth.m_14045_((int) ((1.0 - raw) * 95.0 * intensity), 0, 118);
            drawQuadBothSides(consumer, pose, a, b, c, d, 255, 64, 36, alpha);
        }
    }

    /**
     * Two unit vectors spanning the plane perpendicular to the normal. A null or near-zero normal
     * is treated as up, and for mostly vertical normals world X is used as the reference to avoid
     * a degenerate cross product.
     */
    private static Vec3[] surfaceBasis(Vec3 normal) {
        Vec3 safeNormal = normal == null || normal.m_82556_() < 0.000001
            ? new Vec3(0.0, 1.0, 0.0) : normal.m_82541_();
        Vec3 reference = Math.abs(safeNormal.f_82480_) > 0.85
            ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 tangent = safeNormal.m_82537_(reference);
        if (tangent.m_82556_() < 0.000001) {
            tangent = new Vec3(1.0, 0.0, 0.0);
        }
        tangent = tangent.m_82541_();
        Vec3 bitangent = safeNormal.m_82537_(tangent).m_82541_();
        return new Vec3[] {tangent, bitangent};
    }

    /**
     * Flat ring prism around a centre in world axes: top faces at full alpha, bottom faces at
     * alpha − 12, and outer and inner walls at half alpha, all double-sided.
     */
    private static void drawHorizontalAnnulusPrism(VertexConsumer consumer, Matrix4f pose, Vec3 center,
                                                   float radius, float width, float height,
                                                   int red, int green, int blue, int alpha,
                                                   int segments) {
        float inner = Math.max(0.0F, radius - width);
        float outer = radius + width;
        double top = center.f_82480_ + height * 0.5;
        double bottom = center.f_82480_ - height * 0.5;
        for (int index = 0; index < segments; index++) {
            double a0 = Math.PI * 2.0 * index / segments;
            double a1 = Math.PI * 2.0 * (index + 1) / segments;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            Vec3 topOuter0 = new Vec3(center.f_82479_ + c0 * outer, top, center.f_82481_ + s0 * outer);
            Vec3 topOuter1 = new Vec3(center.f_82479_ + c1 * outer, top, center.f_82481_ + s1 * outer);
            Vec3 topInner1 = new Vec3(center.f_82479_ + c1 * inner, top, center.f_82481_ + s1 * inner);
            Vec3 topInner0 = new Vec3(center.f_82479_ + c0 * inner, top, center.f_82481_ + s0 * inner);
            Vec3 bottomOuter0 = new Vec3(center.f_82479_ + c0 * outer, bottom, center.f_82481_ + s0 * outer);
            Vec3 bottomOuter1 = new Vec3(center.f_82479_ + c1 * outer, bottom, center.f_82481_ + s1 * outer);
            Vec3 bottomInner1 = new Vec3(center.f_82479_ + c1 * inner, bottom, center.f_82481_ + s1 * inner);
            Vec3 bottomInner0 = new Vec3(center.f_82479_ + c0 * inner, bottom, center.f_82481_ + s0 * inner);
            drawQuadBothSides(consumer, pose, topOuter0, topOuter1, topInner1, topInner0,
                red, green, blue, alpha);
            drawQuadBothSides(consumer, pose, bottomInner0, bottomInner1, bottomOuter1, bottomOuter0,
                red, green, blue, Math.max(0, alpha - 12));
            drawQuadBothSides(consumer, pose, topOuter1, topOuter0, bottomOuter0, bottomOuter1,
                red, green, blue, Math.max(0, alpha / 2));
            drawQuadBothSides(consumer, pose, topInner0, topInner1, bottomInner1, bottomInner0,
                red, green, blue, Math.max(0, alpha / 2));
        }
    }

    /**
     * Four short radial ticks at 0°, 90°, 180° and 270° in the horizontal plane, running from 1.08
     * to 1.42 times the radius, with a minimum half-width of 0.35.
     */
    private static void drawReticleTicks(VertexConsumer consumer, Matrix4f pose, Vec3 center,
                                         float radius, float intensity) {
        int alpha = Mth.m_14045_((int) (135.0F * intensity), 0, 175);
        for (int index = 0; index < 4; index++) {
            double angle = index * Math.PI * 0.5;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            double inner = radius * 1.08;
            double outer = radius * 1.42;
            double width = Math.max(0.35, radius * 0.045);
            Vec3 a = center.m_82549_(radial.m_82490_(inner)).m_82549_(tangent.m_82490_(width));
            Vec3 b = center.m_82549_(radial.m_82490_(outer)).m_82549_(tangent.m_82490_(width));
            Vec3 c = center.m_82549_(radial.m_82490_(outer)).m_82546_(tangent.m_82490_(width));
            Vec3 d = center.m_82549_(radial.m_82490_(inner)).m_82546_(tangent.m_82490_(width));
            drawQuadBothSides(consumer, pose, a, b, c, d, 255, 44, 28, alpha);
        }
    }

    /**
     * Emits the quad twice with opposite vertex order, so one copy faces the viewer whatever the
     * winding. The second pair of corners gets a third of the alpha, giving a fade across the
     * quad.
     */
    private static void drawQuadBothSides(
        VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
        int red, int green, int blue, int alpha) {
        coloredVertex(consumer, pose, a, red, green, blue, alpha);
        coloredVertex(consumer, pose, b, red, green, blue, alpha);
        coloredVertex(consumer, pose, c, red, green, blue, Math.max(0, alpha / 3));
        coloredVertex(consumer, pose, d, red, green, blue, Math.max(0, alpha / 3));

        coloredVertex(consumer, pose, d, red, green, blue, Math.max(0, alpha / 3));
        coloredVertex(consumer, pose, c, red, green, blue, Math.max(0, alpha / 3));
        coloredVertex(consumer, pose, b, red, green, blue, alpha);
        coloredVertex(consumer, pose, a, red, green, blue, alpha);
    }

    /**
     * Diamond whose top and bottom points carry the alpha while the left and right points are
     * clear.
     */
    private static void drawSolidDiamond(VertexConsumer consumer, Matrix4f pose, float centerX,
                                         float centerY,
                                         float radius, int red, int green, int blue, int alpha,
                                         float z) {
        coloredVertex(consumer, pose, centerX, centerY + radius, z, red, green, blue, alpha);
        coloredVertex(consumer, pose, centerX + radius, centerY, z, red, green, blue, 0);
        coloredVertex(consumer, pose, centerX, centerY - radius, z, red, green, blue, alpha);
        coloredVertex(consumer, pose, centerX - radius, centerY, z, red, green, blue, 0);
    }

    /**
     * Square of the given size centred on the origin of the current pose at z 0. It is the shared
     * quad for the body, the pulse ring and, through the offset variant, the flashes.
     */
    private static void drawTexturedQuad(
        VertexConsumer consumer, Matrix4f pose, float size, int alpha, int red, int green, int blue) {
        float half = size * 0.5F;
        texturedVertex(consumer, pose, -half, -half, 0.0F, red, green, blue, alpha, 0.0F, 1.0F);
        texturedVertex(consumer, pose, half, -half, 0.0F, red, green, blue, alpha, 1.0F, 1.0F);
        texturedVertex(consumer, pose, half, half, 0.0F, red, green, blue, alpha, 1.0F, 0.0F);
        texturedVertex(consumer, pose, -half, half, 0.0F, red, green, blue, alpha, 0.0F, 0.0F);
    }

    /**
     * Same vertex layout as texturedWorldVertex, but the normal points along +Z, facing out of the
     * billboard plane.
     */
    private static void texturedVertex(
        VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int red, int green,
        int blue, int alpha, float u, float v) {
        consumer.m_252986_(pose, x, y, z)
            .m_6122_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_5601_(0.0F, 0.0F, 1.0F)
            .m_5752_();
    }

    /**
     * Position and colour only; no UV, overlay, light or normal is written.
     */
    private static void coloredVertex(
        VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int red, int green,
        int blue, int alpha) {
        consumer.m_252986_(pose, x, y, z).m_6122_(red, green, blue, alpha).m_5752_();
    }

    private static void coloredVertex(
        VertexConsumer consumer, Matrix4f pose, Vec3 vertex, int red, int green, int blue, int alpha) {
        coloredVertex(consumer, pose, (float) vertex.f_82479_, (float) vertex.f_82480_, (float) vertex.f_82481_,
            red, green, blue, alpha);
    }

    /**
     * Hermite ease 3x² − 2x³ on the input clamped to 0..1. For example, 0.25 maps to 0.15625 and
     * 0.5 stays 0.5.
     */
    private static double smoothStep(double value) {
        double clamped = Mth.m_14008_(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * The three passes that drawBeamLayer can draw for one beam.
     */
    private enum BeamLayer {
        HAZE,
        OUTER,
        CORE
    }

    /**
     * Decides a beam's texture batch, light colour, width factors and smoothing rates.
     */
    private enum BeamKind {
        MAIN,
        SEARCH,
        SPOTLIGHT
    }

    /**
     * Result of resolveBeamHit. local means the target was in range and traced; collided means the
     * trace hit a block and normal is that face's normal.
     */
    private record BeamHit(Vec3 endpoint, Vec3 normal, boolean local, boolean collided) {
    }

    /**
     * Everything needed to draw one beam. startRelative and endRelative are camera-relative for
     * vertex output, while endpointWorld stays absolute for lights and markers. ageTicks holds the
     * phase age passed in by the caller.
     */
    private record BeamSpec(
        Vec3 startRelative, Vec3 endRelative, Vec3 endpointWorld, Vec3 normal, boolean local,
        boolean collided, float startWidth, float endWidth, float intensity,
        BeamKind kind, boolean broad, boolean allowReticle, double ageTicks) {
    }
}
