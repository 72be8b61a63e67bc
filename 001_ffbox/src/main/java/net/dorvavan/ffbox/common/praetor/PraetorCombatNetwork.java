/*
 * Builds the server-to-client combat channel and the two packets it carries. Report is a
 * per-player summary of offenses, heat, reprieve and the latest launch. Scene is the battery
 * charge state plus up to 24 flight tracks. The server derives each packet from PraetorCombatData
 * (and, for scenes, PraetorSavedData) in report and scene. The broadcast methods send every online
 * player a packet built for that player. The client hands each decoded packet to
 * PraetorCombatClient on the main thread. Both records validate in their constructors, so a
 * malformed packet throws during decode rather than reaching the client.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.dorvavan.ffbox.client.praetor.PraetorCombatClient;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PraetorCombatNetwork {
    /**
     * Both acceptance checks demand an exact match with this side's protocol string, so a peer
     * whose PraetorSoldats availability differs is refused by the channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ffbox", "praetor_combat"),
            PraetorCombatNetwork::protocol, protocol -> protocol().equals(protocol), protocol -> protocol().equals(protocol));

    /**
     * The version string is recomputed on each call, so it follows PraetorSoldats.available() at
     * the moment the channel asks.
     */
    private static String protocol() { return PraetorSoldats.available() ? "6-infantry" : "6-basic"; }

    /**
     * Per-player combat summary; launchAge is -1 when no launch is reported, and the two masks
     * hold one bit per offense ordinal.
     */
    public record Report(String doctrine,
                         float heat,
                         List<String> offenses,
                         String status,
                         long reprieve,
                         boolean paused,
                         boolean bridge,
                         long bridgeTicks,
                         int troops,
                         long launchAge,
                         int launchKind,
                         boolean launchUsesBridge,
                         int activeMask,
                         int clearedMask) {
        /**
         * Runs for every construction, including decode, so any out-of-range field from the
         * network is rejected here.
         */
        public Report {
            offenses = List.copyOf(offenses);
            // Masks above 31 are refused, which limits them to five bits; a bit set in both masks
            // is contradictory and rejected, e.g. active 5 (ordinals 0 and 2) with cleared 2
            // passes, while cleared 4 would fail.
            if (activeMask < 0 || activeMask > 31 || clearedMask < 0
                    || clearedMask > 31 || (activeMask & clearedMask) != 0) {
                throw new IllegalArgumentException("Invalid offense masks");
            }
            // These bounds are what report must produce: heat 0..100, at most five offense lines,
            // non-negative reprieve and bridge ticks, 0..12 troops, launchAge -1..40, launchKind
            // 0..3.
            if (!Float.isFinite(heat) || heat < 0 || heat > 100 || offenses.size() > 5
                    || reprieve < 0L || bridgeTicks < 0L || troops < 0 || troops > 12
                    || launchAge < -1L || launchAge > 40L || launchKind < 0 || launchKind > 3) {
                throw new IllegalArgumentException("Invalid combat report");
            }
        }
        /**
         * Shorter form for callers without offense masks; both masks default to 0.
         */
        public Report(String doctrine,
                      float heat,
                      List<String> offenses,
                      String status,
                      long reprieve,
                      boolean paused,
                      boolean bridge,
                      long bridgeTicks,
                      int troops,
                      long launchAge,
                      int launchKind,
                      boolean launchUsesBridge) {
            this(doctrine, heat, offenses, status, reprieve, paused, bridge, bridgeTicks, troops, launchAge, launchKind,
                    launchUsesBridge, 0, 0);
        }
        /**
         * Placeholder with no offenses and no launch (launchAge -1).
         */
        public static Report empty() { return new Report("OBSERVATION", 0, List.of(), "No operation", 0, false, false, 0,
                0, -1L, 0, false); }
        /**
         * Write order is the wire format and must match the read order in decode field for field.
         */
        public void encode(FriendlyByteBuf output) {
            output.m_130072_(doctrine, 32);
            output.writeFloat(heat);
            output.m_130130_(offenses.size());
            for (var line : offenses) output.m_130072_(line, 256);
            output.m_130072_(status, 256);
            output.m_130103_(reprieve);
            output.writeBoolean(paused);
            output.writeBoolean(bridge);
            output.m_130103_(bridgeTicks);
            output.m_130130_(troops);
            output.m_130103_(launchAge);
            output.m_130130_(launchKind);
            output.writeBoolean(launchUsesBridge);
            output.m_130130_(activeMask);
            output.m_130130_(clearedMask);
        }
        /**
         * Java evaluates constructor arguments left to right, so the reads in the return statement
         * consume fields in the same order encode wrote them.
         */
        public static Report decode(FriendlyByteBuf input) {
            var doctrine = input.m_130136_(32);
            var heat = input.readFloat();
            var count = input.m_130242_();
            // The count is checked before the loop so a hostile length cannot drive unbounded
            // string reads.
            if (count < 0 || count > 5) throw new IllegalArgumentException("Oversized dossier");
            var offenses = new ArrayList<String>();
            for (var index = 0; index < count; index++) offenses.add(input.m_130136_(256));
            // Passes the raw values straight to the validating constructor, so range checks on the
            // remaining fields happen there.
            return new Report(doctrine, heat, offenses, input.m_130136_(256), input.m_130258_(),
                    input.readBoolean(), input.readBoolean(), input.m_130258_(), input.m_130242_(), input.m_130258_(),
                    input.m_130242_(), input.readBoolean(), input.m_130242_(), input.m_130242_());
        }
        /**
         * The client call is wrapped by DistExecutor so the client class is only touched on the
         * client side; the packet is marked handled either way.
         */
        static void handle(Report report, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PraetorCombatClient.accept(report));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * One projectile in flight; entityId is -1 when no matching entity was found, and non-local
     * tracks carry placeholder vectors.
     */
    public record Track(java.util.UUID id,
                        int kind,
                        int age,
                        int duration,
                        boolean end,
                        boolean local,
                        Vec3 origin,
                        Vec3 entry,
                        Vec3 velocity,
                        String payload,
                        int entityId) {
        public Track {
            // Duration must equal the ballistic flight time for the kind, and age may exceed it by
            // up to 20 ticks, matching the window scene uses to keep finished flights visible.
            if (kind < 0 || kind > 3 || age < 0 || duration != PraetorBallistics.flightTicks(kind)
                    || age > duration + 20 || !coordinate(origin) || !coordinate(entry) || origin.m_82557_(entry) > 1.0E8
                    || !Double.isFinite(velocity.m_82556_()) || velocity.m_82556_() > 16.0
                    || !PraetorBallistics.PAYLOADS.contains(payload) || entityId < -1) {
                throw new IllegalArgumentException("Invalid flight track");
            }
        }
        /**
         * Requires a finite vector with two components within 3.0002E07 and the remaining one
         * within 100000.
         */
        private static boolean coordinate(Vec3 value) {
            return Double.isFinite(value.m_82556_()) && Math.abs(value.f_82479_) <= 3.0002E07
                    && Math.abs(value.f_82481_) <= 3.0002E07 && Math.abs(value.f_82480_) <= 100000.0;
        }
    }

    /**
     * A battery UUID of all zero bits stands for no battery; tracks are copied and capped at 24.
     */
    public record Scene(java.util.UUID battery, float charge, boolean charging, boolean held, boolean end, List<Track> tracks) {
        public Scene { tracks = List.copyOf(tracks); if (!Float.isFinite(charge) || charge < 0 || charge > 1
                || tracks.size() > 24) throw new IllegalArgumentException("Invalid battery scene"); }
        /**
         * Used when combat data is invalid or no station session exists.
         */
        public static Scene empty() { return new Scene(new java.util.UUID(0L, 0L), 0, false, false, false, List.of()); }
        /**
         * Tracks are written inline, with no per-track encode, so this loop and the one in decode
         * must list track fields in the same order.
         */
        public void encode(FriendlyByteBuf output) {
            output.m_130077_(battery);
            output.writeFloat(charge);
            output.writeBoolean(charging);
            output.writeBoolean(held);
            output.writeBoolean(end);
            output.m_130130_(tracks.size());
            for (var track : tracks) {
                output.m_130077_(track.id);
                output.m_130130_(track.kind);
                output.m_130130_(track.age);
                output.m_130130_(track.duration);
                output.writeBoolean(track.end);
                output.writeBoolean(track.local);
                vector(output, track.origin);
                vector(output, track.entry);
                vector(output, track.velocity);
                output.m_130072_(track.payload, 96);
                output.m_130130_(track.entityId);
            }
        }
        /**
         * Each track is rebuilt through the Track constructor, so every decoded track is validated
         * individually.
         */
        public static Scene decode(FriendlyByteBuf input) {
            var battery = input.m_130259_();
            var charge = input.readFloat();
            var charging = input.readBoolean();
            var held = input.readBoolean();
            var end = input.readBoolean();
            var count = input.m_130242_();
            // Same cap of 24 as the Scene constructor, checked before any track is read.
            if (count < 0 || count > 24) throw new IllegalArgumentException("Oversized flight tracks");
            var tracks = new ArrayList<Track>();
            for (var index = 0; index < count; index++) {
                // Argument order again defines read order: id, kind, age, duration, two flags,
                // origin, entry, velocity, payload, entity id.
                tracks.add(new Track(input.m_130259_(), input.m_130242_(), input.m_130242_(), input.m_130242_(),
                        input.readBoolean(), input.readBoolean(), vector(input), vector(input), vector(input),
                        input.m_130136_(96), input.m_130242_()));
            }
            return new Scene(battery, charge, charging, held, end, tracks);
        }
        /**
         * Components are written in the same order the overload below reads them back into a new
         * Vec3.
         */
        private static void vector(FriendlyByteBuf output, Vec3 value) { output.writeDouble(value.f_82479_); output.writeDouble(value.f_82480_); output.writeDouble(value.f_82481_); }
        private static Vec3 vector(FriendlyByteBuf input) { return new Vec3(input.readDouble(), input.readDouble(), input.readDouble()); }
        /**
         * Same client-only dispatch as Report.handle.
         */
        static void handle(Scene scene, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PraetorCombatClient.acceptScene(scene));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * Must run once before any send; the message ids 0 and 1 identify Report and Scene on this
     * channel. PraetorGasNetwork.register() runs first.
     */
    public static void register() {
        PraetorGasNetwork.register();
        CHANNEL.messageBuilder(Report.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Report::encode)
                .decoder(Report::decode).consumerMainThread(Report::handle).add();
        CHANNEL.messageBuilder(Scene.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder(Scene::encode)
                .decoder(Scene::decode).consumerMainThread(Scene::handle).add();
    }

    /**
     * Builds the packet from server state; every value is shaped to fit the Report bounds or the
     * constructor throws here.
     */
    public static Report report(ServerPlayer player) {
        var data = PraetorCombatData.get(player.f_8924_);
        // Invalid data yields a quarantine report marked paused instead of reading possibly broken
        // missions.
        if (!data.valid) return new Report("OBSERVATION", 0, List.of(), "Combat data quarantined", 0L, true, false, 0L,
                0, -1L, 0, false);
        var dossier = data.dossier(player.m_20148_());
        // Each offense becomes a line such as "Active: <label> | <source>".
        var offenses = dossier.offenses.entrySet().stream().map(offense -> (offense.getValue().active ? "Active: " : "Cleared: ")
                + offense.getKey().label + " | " + offense.getValue().source).toList();
        // The first active mission targeting this player supplies status text and troop count.
        var operation = data.missions.values().stream().filter(mission -> mission.active() && mission.target.equals(player.m_20148_())).findFirst();
        // Bridge time is the largest remaining span over all active, non-suspended missions, not
        // only this player's; e.g. bridgeUntil 250 at clock 200 gives 50 and bridge true, and none
        // gives 0.
        var bridgeRemaining = data.missions.values().stream()
                .filter(mission -> mission.active() && mission.phase != PraetorCombatData.Phase.SUSPENDED
                        && mission.bridgeUntil > data.clock)
                .mapToLong(mission -> mission.bridgeUntil - data.clock).max().orElse(0L);
        // Picks the most recent launch no more than 40 ticks old, which keeps launchAge within the
        // Report limit of 40.
        var activeLaunch = data.missions.values().stream()
                .filter(mission -> mission.launchedAt >= 0L && mission.phase != PraetorCombatData.Phase.SUSPENDED
                        && data.clock - mission.launchedAt <= 40L)
                .max(java.util.Comparator.comparingLong(mission -> mission.launchedAt));
        // Reprieve is clamped at zero because Report rejects negatives. The masks are summed from
        // 1 << ordinal; map keys are distinct, so the sum equals a bitwise OR.
        return new Report(PraetorRules.doctrine(dossier.activeOffenses()).name(),
                data.sectorHeat(player.m_9236_().m_46472_().m_135782_().toString(), player.m_20183_()), offenses,
                operation.map(mission -> mission.reason).orElse(dossier.status),
                Math.max(0L, dossier.eligibleAfter - data.clock), data.paused, bridgeRemaining > 0L, bridgeRemaining,
                operation.map(mission -> mission.troops.size()).orElse(0),
                activeLaunch.map(mission -> data.clock - mission.launchedAt).orElse(-1L),
                activeLaunch.map(mission -> mission.launchedKind).orElse(0),
                activeLaunch.map(mission -> mission.dimension.equals("minecraft:the_end")).orElse(false),
                dossier.offenses.entrySet().stream().filter(entry -> entry.getValue().active)
                        .mapToInt(entry -> 1 << entry.getKey().ordinal()).sum(),
                dossier.offenses.entrySet().stream().filter(entry -> !entry.getValue().active)
                        .mapToInt(entry -> 1 << entry.getKey().ordinal()).sum());
    }

    /**
     * Each player receives a report computed for them alone.
     */
    public static void broadcast(MinecraftServer server) { for (var player : server.m_6846_().m_11314_()) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), report(player)); }

    /**
     * Collects in-window flights from active, non-suspended missions and derives the battery's
     * charge display.
     */
    public static Scene scene(ServerPlayer player) {
        var data = PraetorCombatData.get(player.f_8924_);
        var station = PraetorSavedData.get(player.f_8924_).session;
        // Both sources are required; without either the empty scene is sent.
        if (!data.valid || station == null) return Scene.empty();
        var battery = PraetorCombat.battery(data);
        var tracks = new ArrayList<Track>();
        for (var mission : data.missions.values()) {
            if (!mission.active() || mission.phase == PraetorCombatData.Phase.SUSPENDED) continue;
            for (var flight : mission.flights.values()) {
                // A flight is shown from its fire tick until 20 ticks after it ends, e.g. fired
                // 100 with duration 60 shows through clock 180 (age 80). Once 24 tracks are
                // collected, further flights are skipped.
                if (data.clock < flight.fired || data.clock > flight.fired + flight.duration + 20L
                        || tracks.size() >= 24) continue;
                // Local means same dimension and either the player is the mission target or the
                // player's position is within 36864.0 of the entry point by m_82557_.
                var local = player.m_9236_().m_46472_().m_135782_().toString().equals(mission.dimension)
                        && (mission.target.equals(player.m_20148_())
                        || player.m_20182_().m_82557_(flight.entry) <= 36864.0);
                // The entity lookup happens only for local tracks; remote ones send -1 and
                // Vec3.f_82478_ in place of the real vectors.
                var rocket = local ? player.m_284548_().m_8791_(flight.id) : null;
                tracks.add(new Track(flight.id, flight.kind, (int) (data.clock - flight.fired), flight.duration,
                        mission.dimension.equals("minecraft:the_end"), local,
                        local ? flight.origin : Vec3.f_82478_, local ? flight.entry : Vec3.f_82478_,
                        local ? flight.velocity : Vec3.f_82478_, flight.payload,
                        rocket == null ? -1 : rocket.m_19879_()));
            }
        }
        // Only a battery in the WARNING phase counts as charging.
        var charging = battery != null && battery.phase == PraetorCombatData.Phase.WARNING;
        // Charging batteries report partial charge between preparedAt and due; a battery that is
        // not charging shows 1.0, and no battery shows 0.
        var charge = battery == null ? 0.0f : charging
                ? (float) PraetorBallistics.charge(data.clock, battery.preparedAt, battery.due) : 1.0f;
        // Held binds as paused OR station paused OR (charging, not debug, station offline);
        // battery is non-null whenever charging is true, so battery.debug is only read when a
        // battery exists.
        return new Scene(battery == null ? new java.util.UUID(0L, 0L) : battery.id, charge, charging,
                data.paused || station.paused || charging && !battery.debug && !PraetorCombat.stationOnline(player.f_8924_),
                battery != null && battery.dimension.equals("minecraft:the_end"), tracks);
    }
    /**
     * Like broadcast, each player gets a scene built for their own position and dimension.
     */
    public static void broadcastScene(MinecraftServer server) {
        for (var player : server.m_6846_().m_11314_()) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), scene(player));
    }
}
