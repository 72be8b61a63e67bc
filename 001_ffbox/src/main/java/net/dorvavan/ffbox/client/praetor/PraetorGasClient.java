/*
 * Turns gas-field snapshots from the network into client effects: billboard puffs drawn in the
 * world, fog distance and color, a full-screen tint, and a looping release sound. `accept`
 * replaces the shared `state` and records when it arrived. Each effect reads that state through
 * `fresh`, `age` and `charge`, which extrapolate between snapshots by the render ticks elapsed
 * since arrival. `localDensity` and `exposure` drive the fog, tint and near-camera culling.
 * Logging out clears every piece of shared state, so the next server starts from nothing.
 */
package net.dorvavan.ffbox.client.praetor;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorvavan.ffbox.client.citadel.CitadelAtmosphere;
import net.dorvavan.ffbox.client.citadel.CitadelProjection;
import net.dorvavan.ffbox.client.citadel.CitadelScene;
import net.dorvavan.ffbox.common.praetor.PraetorBallistics;
import net.dorvavan.ffbox.common.praetor.PraetorGas;
import net.dorvavan.ffbox.common.praetor.PraetorGasNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-side rendering, fog, tint and release sound for gas fields. */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class PraetorGasClient {
    /**
     * One billboard to draw: world position, size, a packed 0xRRGGBB color and an alpha byte for
     * the vertex color.
     */
    public record Puff(Vec3 position, double radius, int color, int alpha) {}

    /**
     * The latest snapshot from the network, starting empty and unpaused; every effect reads it.
     */
    private static PraetorGasNetwork.State state = new PraetorGasNetwork.State(List.of(), false);
    /**
     * `System.nanoTime()` at the last `accept`, with 0 meaning nothing received since start or
     * logout; `fresh` uses it.
     */
    private static long received;
    private static double receivedTick;
    /**
     * Smoothed charge per field id as displayed just before the latest snapshot replaced it, used
     * as the starting point for interpolation.
     */
    private static final Map<UUID, Double> previousCharge = new HashMap<>();
    private static ReleaseSound releaseSound;

    /**
     * Fractional client tick: game time plus the partial frame, so values advance smoothly between
     * ticks; 0 with no level loaded.
     */
    private static double renderTick() {
        var mc = Minecraft.getInstance();
        return mc.level == null ? 0.0 : mc.level.getGameTime() + mc.getFrameTime();
    }

    private static double deltaTicks() {
        // Render ticks since the last snapshot, clamped to [0, 24] so a late packet extrapolates
        // at most 24 ticks; 0 while the snapshot says paused.
        return state.paused() ? 0.0 : Math.max(0.0, Math.min(24.0, renderTick() - receivedTick));
    }

    public static void accept(PraetorGasNetwork.State newState) {
        // Charges are collected into a temporary map before `previousCharge` is cleared, because
        // `charge` itself reads `previousCharge`; clearing first would make every field's snapshot
        // start from its raw value.
        var previous = new HashMap<UUID, Double>();
        for (var field : state.fields()) previous.put(field.id(), charge(field));
        previousCharge.clear();
        previousCharge.putAll(previous);
        // `receivedTick` is reset after the swap, so `deltaTicks` restarts at 0 and new fields
        // begin exactly at the charge captured above.
        state = newState;
        received = System.nanoTime();
        receivedTick = renderTick();
    }

    private static boolean fresh() {
        // Data counts as current for 3.5 seconds after arrival, or indefinitely while the game is
        // paused, so a stalled connection hides every effect.
        return received != 0
                && (Minecraft.getInstance().isPaused() || System.nanoTime() - received < 3_500_000_000L);
    }

    public static double smoothCharge(double previous, double current, double rate, double ticks) {
        // Eases from `previous` toward `current` over four ticks and adds the linear rate on top,
        // clamped to [0, 1]; with rate 0.01, 24 ticks alone add 0.24.
        return Math.max(0.0, Math.min(1.0,
                previous + (current - previous) * PraetorBallistics.ease(ticks / 4.0) + rate * ticks));
    }

    private static double charge(PraetorGasNetwork.Field field) {
        // Fields with no charge rate show their raw charge with no smoothing. A field not seen in
        // the previous snapshot defaults its starting point to its current charge, so it does not
        // jump.
        if (field.chargeRate() == 0.0F) return field.charge();
        return smoothCharge(previousCharge.getOrDefault(field.id(), (double) field.charge()),
                field.charge(), state.paused() ? 0.0 : field.chargeRate(), deltaTicks());
    }

    public static PraetorGasNetwork.Field overhead() {
        // The first station field, or null when the data is stale.
        return fresh() ? state.fields().stream().filter(PraetorGasNetwork.Field::station).findFirst().orElse(null)
                : null;
    }

    private static double age(PraetorGasNetwork.Field field) {
        // Ticks of emission, extrapolated forward only while dispensing and capped at 600. At the
        // cap, `releaseActive` turns false.
        return Math.min(600.0, field.emitted() + (field.dispensing() ? deltaTicks() : 0.0));
    }

    /** The station eases in from an offset above the field as its charge rises to a tenth. */
    public static Vec3 stationPosition(PraetorGasNetwork.Field field) {
        // Charge times ten reaches 1 at a charge of 0.1, after which the station stays at its
        // final spot 700 blocks above the field center.
        double arrival = PraetorBallistics.ease(Math.min(1, charge(field) * 10));
        // With arrival 0, the offset from the center is (-440, 930, 920); the offset shrinks
        // linearly in (1 - arrival) toward straight up.
        return Vec3.atCenterOf(field.center())
                .add(-440 * (1 - arrival), 700 + 230 * (1 - arrival), 920 * (1 - arrival));
    }

    /** Camera-relative model transform for the overhead station, or the fallback when there is none. */
    public static Matrix4f stationModel(Matrix4f fallback, float heading) {
        var field = overhead();
        if (field == null) return fallback;
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        var relative = stationPosition(field).subtract(camera);
        // The camera-relative offset is turned by `heading` degrees about Y and halved before use
        // as the translation.
        var compressed = new Vector3f((float) relative.x, (float) relative.y, (float) relative.z)
                .rotateY((float) Math.toRadians(heading))
                .mul(0.5F);
        // The rotation maps +Z onto -Y, then the model is scaled to 0.36.
        return new Matrix4f().translate(compressed)
                .rotate(new Quaternionf().rotationTo(0, 0, 1, 0, -1, 0))
                .scale(0.36F);
    }

    private static double localDensity() {
        var mc = Minecraft.getInstance();
        if (!fresh() || mc.level == null || mc.player == null) return 0.0;
        var at = mc.gameRenderer.getMainCamera().getPosition();
        double value = 0.0;
        // Takes the strongest field at the camera position, not a sum, so overlapping fields do
        // not add up.
        for (var field : state.fields()) {
            value = Math.max(value, PraetorGas.density(at.x - field.center().getX(),
                    at.y - field.center().getY(), at.z - field.center().getZ(),
                    PraetorGas.spread((int) age(field)), field.life()));
        }
        return value;
    }

    public static double exposure() {
        // Whichever is lower of the locally computed density and the exposure the snapshot
        // carries.
        return Math.min(localDensity(), state.exposure());
    }

    public static float fogDistance(double density) {
        // Density is clamped and tripled, so anything from 1/3 upward gives the minimum of 18
        // blocks. Zero gives 192, and 0.1 gives 18 + 174 * 0.7^4, about 59.8.
        return (float) (18 + 174 * Math.pow(1 - Math.min(1, Math.max(0, density) * 3), 4));
    }

    public static boolean releaseActive(boolean fresh, boolean paused, boolean dispensing, double emitted) {
        // Emission ages from 0 up to, but not including, 600 count as releasing, provided the data
        // is current and unpaused.
        return fresh && !paused && dispensing && emitted >= 0 && emitted < 600;
    }

    private static float releaseVolume() {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return 0;
        float volume = 0;
        // Loudest active field wins: 0.65 at the field center, falling linearly to 0 at 1000
        // blocks, so 500 blocks gives 0.325.
        for (var field : state.fields()) {
            if (releaseActive(fresh(), state.paused(), field.dispensing(), age(field))) {
                double distance = Math.sqrt(mc.player.distanceToSqr(Vec3.atCenterOf(field.center())));
                volume = Math.max(volume,
                        (float) (0.65 * Math.max(0, 1 - distance / 1000.0)));
            }
        }
        return volume;
    }

    @SubscribeEvent
    public static void soundTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END and does nothing while the game is paused, so the loop neither
        // starts nor stops during a pause.
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        // Starts the loop when any field is audible and stops it once none is. The 0.001 threshold
        // matches the one in `ReleaseSound.tick`.
        boolean active = releaseVolume() > 0.001;
        if (active && releaseSound == null) {
            releaseSound = new ReleaseSound();
            mc.getSoundManager().play(releaseSound);
        }
        if (!active && releaseSound != null) {
            mc.getSoundManager().stop(releaseSound);
            releaseSound = null;
        }
    }

    private static final class ReleaseSound extends AbstractTickableSoundInstance {
        ReleaseSound() {
            super(SoundEvent.createVariableRangeEvent(new ResourceLocation("create", "steam")),
                    SoundSource.AMBIENT, RandomSource.create());
            looping = true;
            delay = 0;
            // Relative with no attenuation, so loudness comes only from `releaseVolume`, not from
            // the sound engine's distance falloff.
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            pitch = 0.45F;
            volume = releaseVolume();
        }

        @Override
        public void tick() {
            // Volume is recomputed every tick, so moving away fades the sound. The instance stops
            // itself once it drops to near zero.
            volume = releaseVolume();
            if (volume <= 0.001) stop();
        }
    }

    /**
     * Lowest priority and receiving canceled events, so it acts after other handlers and can still
     * shorten fog they already changed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void fog(ViewportEvent.RenderFog event) {
        // Another fog handler takes precedence when it claims the fog.
        if (PraetorFog.ownsFog()) return;
        double density = exposure();
        // Too little gas, or a camera inside a fluid or similar medium, leaves the game's fog
        // alone.
        if (density < 0.005 || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        event.setNearPlaneDistance(0);
        // Only ever shortens the far plane. Canceling is what makes Forge apply the changed
        // distances.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), fogDistance(density)));
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void color(ViewportEvent.ComputeFogColor event) {
        if (PraetorFog.ownsFog()) return;
        // Blends the fog color toward (0.66, 0.38, 0.15) with weight exposure * 0.9; at full
        // exposure 90% of the color is gas. At zero exposure the color is unchanged.
        double density = exposure() * 0.9;
        event.setRed((float) (event.getRed() * (1 - density) + 0.66 * density));
        event.setGreen((float) (event.getGreen() * (1 - density) + 0.38 * density));
        event.setBlue((float) (event.getBlue() * (1 - density) + 0.15 * density));
    }

    public static List<Puff> puffs(PraetorGasNetwork.Field field, double emitted, double seconds) {
        var out = new ArrayList<Puff>();
        var center = Vec3.atCenterOf(field.center());
        // `emitted` is truncated to whole ticks for the spread lookup.
        double spread = PraetorGas.spread((int) emitted);
        double life = field.life();
        if (emitted > 0) {
            for (int i = 0; i < 280; i++) {
                // Golden-angle spiral with radius proportional to the square root of the index,
                // giving roughly even area coverage out to 145 * spread. Each puff's alpha is the
                // gas density at that spot.
                double angle = i * 2.3999632297;
                double rad = Math.sqrt((i + 0.5) / 280.0) * 145 * spread;
                double x = Math.cos(angle) * rad;
                double z = Math.sin(angle) * rad;
                double density = PraetorGas.density(x, 10, z, spread, life);
                // `i * 37 % 31` parses as `(i * 37) % 31`, scattering heights over 8 to 38 plus a
                // 5-block sine bob.
                double y = 8 + i * 37 % 31 + Math.sin(seconds * 0.25 + i) * 5;
                out.add(new Puff(center.add(x, y, z), 24 + i * 11 % 19,
                        i % 3 == 0 ? 0x743D1C : 0xBC793B, (int) (density * 175)));
            }
        }
        if (emitted > 0) {
            // A rim of 96 evenly spaced puffs at 132 * spread, with a slight angular wobble and
            // three height tiers.
            for (int i = 0; i < 96; i++) {
                double angle = i * Math.PI * 2 / 96 + Math.sin(seconds * 0.035 + i) * 0.015;
                double radius = 132 * spread;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                double y = 10 + i % 3 * 8 + Math.sin(seconds * 0.3 + i) * 3;
                double density = PraetorGas.density(x, 8, z, spread, life);
                out.add(new Puff(center.add(x, y, z), 23 + i % 5 * 2,
                        i % 3 == 0 ? 0x7E481F : 0xAF7036, (int) (density * 190)));
            }
        }
        if (field.station()) {
            var station = stationPosition(field);
            // Before any release, 12 puffs cycle outward and downward on alternating sides of the
            // station, growing from 4 to 16. They fade with each cycle and scale with charge.
            if (!field.dispensing() && emitted == 0) for (int i = 0; i < 12; i++) {
                double cycle = (seconds * 0.2 + i / 12.0) % 1.0;
                double side = i % 2 == 0 ? -1 : 1;
                double hull = 0.500000019868215;
                out.add(new Puff(station.add(side * (17 + cycle * 30) * hull, -cycle * 25 * hull,
                        Math.sin(i) * 18 * hull), 4 + cycle * 12,
                        0xB96922, (int) (80 * field.charge() * (1 - cycle))));
            }
            if (field.dispensing()) for (int i = 0; i < 90; i++) {
                // Puffs fall at 105 blocks per second and wrap every 710 blocks. Those below the
                // distance gas could have fallen since emission began are skipped: 40 ticks, that
                // is 2 seconds, allows 210 blocks.
                double distance = (seconds * 105 + i * 8) % 710;
                if (distance > emitted / 20.0 * 105) continue;
                double angle = i * 2.3999632297;
                double ringRadius = 3 + distance * 0.09;
                out.add(new Puff(station.add(Math.cos(angle) * ringRadius * 0.4,
                        -distance, Math.sin(angle) * ringRadius * 0.4),
                        ringRadius + 15, i % 3 == 0 ? 0x57240D : 0xD77520, 135));
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Two passes per frame: AFTER_SKY draws distant puffs with a distant-world projection, and
        // AFTER_PARTICLES draws near ones with depth testing.
        boolean far = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY;
        if (!far && event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !fresh()
                || CitadelAtmosphere.shadowPass()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The near pass is also skipped when the snapshot reports zero exposure while the camera
        // still sits in measurable density.
        if (!far && state.exposure() == 0 && localDensity() > 0.005) return;
        double seconds = (mc.level.getGameTime() + event.getPartialTick()) / 20.0;
        var camera = event.getCamera().getPosition();
        // Projection, sorting and fog range are saved here so the `finally` block can restore them
        // even if drawing throws.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        double cameraDensity = exposure();
        float start = RenderSystem.getShaderFogStart();
        float end = RenderSystem.getShaderFogEnd();
        var all = new ArrayList<Puff>();
        // Only fields within 2500 blocks of the camera contribute puffs.
        for (var field : state.fields()) if (camera.distanceToSqr(Vec3.atCenterOf(field.center())) < 2500.0 * 2500.0)
            all.addAll(puffs(field, age(field), seconds));
        // Farthest first, so blended billboards with depth writes off draw back to front.
        all.sort(Comparator.comparingDouble((Puff puff) -> puff.position.distanceToSqr(camera)).reversed());
        var buffer = Tesselator.getInstance().getBuilder();
        try {
            if (far) {
                RenderSystem.setProjectionMatrix(CitadelProjection.forDistantWorld(projection),
                        sorting);
                RenderSystem.disableDepthTest();
            } else {
                RenderSystem.enableDepthTest();
            }
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Fog is pushed to 7500–8192 so the current view fog does not wash out the puffs; the
            // original values return in `finally`.
            RenderSystem.setShaderFogStart(7500);
            RenderSystem.setShaderFogEnd(8192);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            Matrix4f view = event.getPoseStack().last().pose();
            // Each vertex goes through the current view matrix, with the packed 0xRRGGBB color
            // split into bytes.
            CitadelScene.VertexSink sink = (pos, color, alpha) -> buffer.vertex(view,
                    (float) pos.x, (float) pos.y, (float) pos.z).color((color >> 16) & 255,
                    (color >> 8) & 255, color & 255, alpha).endVertex();
            for (var p : all) {
                var relative = p.position.subtract(camera);
                // Inside thick gas, nearby puffs are dropped (within 48 blocks or 1.5 times their
                // radius) so they do not fill the screen; the fog already stands in for them.
                if (!far && cameraDensity > 0.02 && relative.length() < Math.max(48, p.radius * 1.5))
                    continue;
                // Puffs beyond 82% of the world far distance belong only to the far pass, and the
                // rest only to the near pass.
                if ((relative.length() > CitadelProjection.worldFar(projection) * 0.82) != far) continue;
                PraetorScene.glow(sink, relative, p.radius, p.color, p.alpha);
            }
            BufferUploader.drawWithShader(buffer.end());
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    @SubscribeEvent
    public static void tint(RenderGuiEvent.Pre event) {
        // Tint alpha is exposure times 13, truncated: 0.5 gives 6, and anything under 1/13 draws
        // nothing.
        int alpha = (int) (exposure() * 13);
        if (alpha == 0) return;
        var window = Minecraft.getInstance().getWindow();
        event.getGuiGraphics().fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                alpha << 24 | 0xD78E42);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the sound, snapshot, arrival time and charge history, so nothing from the old
        // session carries to the next one. A zero `received` makes `fresh` false until a new
        // snapshot arrives.
        if (releaseSound != null) Minecraft.getInstance().getSoundManager().stop(releaseSound);
        releaseSound = null;
        state = new PraetorGasNetwork.State(List.of(), false);
        received = 0;
        previousCharge.clear();
    }
}
