/*
 * Keeps the server-wide combat state for the praetor system as saved data: per-player dossiers of
 * offenses and heat, missions with their flights and unit lists, a shared sector heat map, and a
 * tick clock. Heat values carry the tick they were set and are cooled by PraetorRules.cool using
 * elapsed ticks. Callers get the single instance through get and change its public fields
 * directly. The serializer writes schema 4; load checks every bound and enum name. Any load
 * failure keeps the raw tag, marks the instance invalid and empties missions and dossiers, so the
 * next save returns the rejected tag instead of the current fields.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class PraetorCombatData extends SavedData {
    /**
     * Set to false only by load on failure; the serializer checks it before writing anything else.
     */
    public boolean valid = true;
    public boolean paused;
    public long majorReady;
    public long bridgeReady;
    /**
     * Used as "now" for new dossiers and as the reference point for cooling sector heat; load
     * clamps it to at least 0, and nothing here advances it.
     */
    public long clock;
    public final Map<UUID, Dossier> dossiers = new LinkedHashMap<>();
    public final Map<UUID, Mission> missions = new LinkedHashMap<>();
    /**
     * Insertion order matters: re-putting an existing key keeps its original position, so the
     * eviction in setHeat drops the earliest first-inserted sector, not the least recently updated
     * one.
     */
    public final Map<String, Heat> sectors = new LinkedHashMap<>();
    /**
     * Assigned only together with valid = false in load, so it is non-null whenever the serializer
     * takes its invalid branch.
     */
    private CompoundTag quarantined;

    /**
     * The value and clock tick at which a sector was last set; readers cool it by elapsed ticks
     * rather than rewriting it.
     */
    public record Heat(float value, long at) {
    }

    /**
     * An unknown sector reads as 0; otherwise the stored value is cooled by clock minus its stamp,
     * e.g. set at 100 and read at clock 160 gives cool(value, 60).
     */
    public float sectorHeat(String dimension, BlockPos pos) {
        Heat h = sectors.get(PraetorRules.sectorKey(dimension, pos.m_123341_(), pos.m_123343_()));
        return h == null ? 0 : PraetorRules.cool(h.value, clock - h.at);
    }

    public void setHeat(String dimension, BlockPos pos, float value) {
        // Checked before clamping because Math.max and Math.min pass NaN through, so a NaN would
        // otherwise be stored unclamped.
        if (!Float.isFinite(value))
            throw new IllegalArgumentException("Invalid sector heat");
        // Clamped to 0..100 and stamped with the current clock, e.g. 140 stores 100 and -5 stores
        // 0.
        sectors.put(PraetorRules.sectorKey(dimension, pos.m_123341_(), pos.m_123343_()),
                new Heat(Math.max(0, Math.min(100, value)), clock));
        // Same 4096 cap that load enforces, so a saved map always reloads.
        while (sectors.size() > 4096)
            sectors.remove(sectors.keySet().iterator().next());
        m_77762_();
    }

    /**
     * Fetches the instance named "ffbox_praetor_combat" from the server's data storage, passing
     * load as the reader for existing data and the constructor as the factory for a fresh one.
     */
    public static PraetorCombatData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PraetorCombatData::load,
                PraetorCombatData::new, "ffbox_praetor_combat");
    }

    /**
     * Creating on first lookup starts the player's grace period at the current clock, and even a
     * read-only query adds an entry that is later saved.
     */
    public Dossier dossier(UUID player) {
        return dossiers.computeIfAbsent(player, id -> new Dossier(clock));
    }

    /**
     * One offense sighting: first is the tick the streak began, last the tick of the latest
     * record, and active is cleared rather than the entry removed.
     */
    public static final class Evidence {
        public boolean active = true;
        public long first;
        public long last;
        public String dimension;
        public String source;
        public BlockPos pos;

        /**
         * Both ticks start at now; record overwrites first when it continues an earlier entry, and
         * load overwrites it from the save.
         */
        Evidence(long now, String dimension, BlockPos pos, String source) {
            last = now;
            first = now;
            this.dimension = dimension;
            this.pos = pos.m_7949_();
            this.source = source;
        }
    }

    /**
     * Per-player offense log plus per-sector heat; unlike the shared sector map, this heat is
     * cooled in place by coolTo before each use.
     */
    public static final class Dossier {
        public final EnumMap<PraetorRules.Offense, Evidence> offenses = new EnumMap<>(PraetorRules.Offense.class);
        public final Map<String, Float> heat = new LinkedHashMap<>();
        public long eligibleAfter;
        public long lastCooled;
        public String status = "Awaiting station";
        /**
         * -1 means none; load accepts -1 up to the Doctrine count minus one.
         */
        public int lastRecognizedDoctrine = -1;
        /**
         * Player UUID to a non-negative count; load rejects more than 8 entries.
         */
        public final Map<UUID, Integer> gasExposures = new LinkedHashMap<>();

        Dossier(long now) {
            eligibleAfter = now + PraetorRules.GRACE;
            lastCooled = now;
        }

        /**
         * Returns true only when the offense was not active before this call. A repeat of an
         * active offense within 1200 ticks of its last sighting at the same dimension and position
         * returns false without touching last, so repeats cannot keep extending it; e.g. last at
         * 5000 and a repeat at 6100 is ignored, while one at 6200 is recorded but still returns
         * false.
         */
        public boolean record(PraetorRules.Offense offense, long now, String dimension, BlockPos pos,
                String source) {
            // Cooling first means the max below compares severity against current, not stale,
            // heat.
            coolTo(now);
            boolean fresh = !hasOffense(offense);
            Evidence previous = offenses.get(offense);
            if (previous != null && previous.active && now - previous.last < 1200 && previous.dimension.equals(dimension)
                    && previous.pos.equals(pos))
                return false;
            // Truncated to 180 characters, the same limit load rejects above.
            Evidence evidence = new Evidence(now, dimension, pos, source.substring(0, Math.min(source.length(), 180)));
            // The streak start carries over even from cleared evidence, so a re-recorded offense
            // keeps its original first tick.
            if (previous != null)
                evidence.first = previous.first;
            offenses.put(offense, evidence);
            String key = PraetorRules.sectorKey(dimension, pos.m_123341_(), pos.m_123343_());
            // Takes the larger of cooled heat and severity, so a milder offense never lowers a
            // sector's heat.
            heat.put(key, Math.max(heat.getOrDefault(key, 0f), offense.severity));
            // Same 64-entry cap load enforces; the earliest-inserted sector goes first.
            while (heat.size() > 64)
                heat.remove(heat.keySet().iterator().next());
            return fresh;
        }

        /**
         * Cools the stored values as a side effect, then returns the sector's heat with a floor of
         * 35 while DOOMED is active, e.g. a sector cooled to 12 reads 35 and one at 50 reads 50.
         */
        public float heat(String dimension, BlockPos pos, long now) {
            coolTo(now);
            return Math.max(hasOffense(PraetorRules.Offense.DOOMED) ? 35f : 0f,
                    heat.getOrDefault(PraetorRules.sectorKey(dimension, pos.m_123341_(), pos.m_123343_()), 0f));
        }

        /**
         * Cleared evidence counts as absent.
         */
        public boolean hasOffense(PraetorRules.Offense offense) {
            Evidence e = offenses.get(offense);
            return e != null && e.active;
        }

        public Set<PraetorRules.Offense> activeOffenses() {
            EnumSet<PraetorRules.Offense> result = EnumSet.noneOf(PraetorRules.Offense.class);
            offenses.forEach((o, e) -> {
                if (e.active)
                    result.add(o);
            });
            return result;
        }

        /**
         * Deactivates without removing, so the entry is still saved and a later record reuses its
         * first tick; dossier heat is not reduced.
         */
        public void clear(PraetorRules.Offense offense) {
            Evidence e = offenses.get(offense);
            if (e != null)
                e.active = false;
        }

        /**
         * Delta is clamped at 0 so an earlier now cannot warm heat, but lastCooled is still set to
         * it; e.g. lastCooled 1000 and now 1600 cools every sector by 600 ticks.
         */
        private void coolTo(long now) {
            long delta = Math.max(0, now - lastCooled);
            lastCooled = now;
            heat.replaceAll((k, v) -> PraetorRules.cool(v, delta));
        }
    }

    /**
     * RESOLVED and FAILED are the terminal phases for Mission.active; only WARNING, FLIGHT and
     * HUNT are accepted by load as a resume phase.
     */
    public enum Phase {
        WARNING,
        FLIGHT,
        HUNT,
        SUSPENDED,
        RESOLVED,
        FAILED
    }

    /**
     * One projectile in transit for a mission; its id also sits in the mission's payloads until
     * acknowledged or rejected, and its timing and trajectory come from PraetorBallistics by kind.
     */
    public static final class Flight {
        public final UUID id;
        public final int kind;
        public final int duration;
        public final BlockPos destination;
        public final Vec3 entry;
        public Vec3 origin;
        public Vec3 velocity;
        public String payload;

        /**
         * Sets delivered and rejected together, as load requires rejected to imply delivered, and
         * drops the id from payloads so a later acknowledge of it returns false and it no longer
         * counts as reserved.
         */
        public void reject(Mission mission) {
            delivered = true;
            rejected = true;
            mission.payloads.remove(id);
        }

        /**
         * Shifted by Mission.hold while undelivered, which moves the time ready returns true.
         */
        public long fired;
        public boolean delivered;
        public boolean rejected;

        /**
         * Duration and velocity come from PraetorBallistics by kind, and origin is derived from
         * entry, velocity and duration; load keeps these derived values unless the save carries
         * its own payload fields.
         */
        public Flight(UUID id, int kind, long fired, BlockPos destination, Vec3 entry) {
            this.id = id;
            this.kind = kind;
            this.fired = fired;
            this.destination = destination.m_7949_();
            this.entry = entry;
            duration = PraetorBallistics.flightTicks(kind);
            // Kind 2 gets this mod's ordnance id, kind 1 a missile id, and every other kind,
            // including 0 and 3, the remaining id.
            payload = kind == 2 ? "ffbox:praetor_ordnance"
                    : (kind == 1 ? "crusty_chunks:ir_missile" : "crusty_chunks:bunker_buster_projectile");
            velocity = PraetorBallistics.velocity(kind, entry, Vec3.m_82539_(destination));
            origin = entry.m_82546_(velocity.m_82490_(duration));
        }

        /**
         * Ready once the clock reaches fired plus duration, e.g. fired 1000 with duration 80 is
         * ready from clock 1080, and never again after delivery.
         */
        public boolean ready(long clock) {
            return !delivered && clock >= fired + duration;
        }
    }

    public static final class Mission {
        /**
         * Random on construction; load replaces it with the saved id.
         */
        public UUID id = UUID.randomUUID();
        public UUID target;
        public UUID station;
        public PraetorRules.Weapon weapon;
        public Phase phase = Phase.WARNING;
        public Phase resumePhase = Phase.WARNING;
        public String dimension;
        public String reason = "Warning issued";
        public BlockPos impact;
        public int deaths;
        public int shots;
        /**
         * Load accepts only 1 through 4.
         */
        public int stage = 1;
        /**
         * Seeded from PraetorBallistics.rounds at construction; load requires 1..50 and shots no
         * greater than it.
         */
        public int total;
        public float dispatchHeat;
        public long due;
        public long bridgeUntil;
        /**
         * -1 means not launched; hold leaves it alone.
         */
        public long launchedAt = -1;
        public long preparedAt;
        /**
         * -1 means no discharge scheduled, which hold leaves unshifted.
         */
        public long dischargeAt = -1;
        public int launchedKind;
        public boolean paid;
        public boolean debug;
        public boolean advancementEligible;
        public boolean confirmedImpact;
        public int deployedTroops;
        public int killedTroops;
        /**
         * Load caps this at 5 entries of non-negative counts.
         */
        public final Map<UUID, Integer> squadContributors = new LinkedHashMap<>();
        /**
         * Flight ids awaiting acknowledgement; load caps it at 24 and requires every undelivered
         * flight to appear here.
         */
        public final Set<UUID> payloads = new LinkedHashSet<>();
        /**
         * Load caps this at 12.
         */
        public final Set<UUID> troops = new LinkedHashSet<>();
        /**
         * Keyed by flight id; load caps it at 50 and rejects repeated ids.
         */
        public final Map<UUID, Flight> flights = new LinkedHashMap<>();

        public Mission(UUID target, UUID station, PraetorRules.Weapon weapon, String dimension, BlockPos impact,
                int deaths,
                long due) {
            this.target = target;
            this.station = station;
            this.weapon = weapon;
            this.dimension = dimension;
            this.impact = impact.m_7949_();
            this.deaths = deaths;
            this.due = due;
            total = PraetorBallistics.rounds(weapon, 0);
        }

        public boolean active() {
            return phase != Phase.RESOLVED && phase != Phase.FAILED;
        }

        /**
         * Succeeds at most once per payload, since the remove reports whether the id was present;
         * an inactive mission short-circuits and leaves the set unchanged.
         */
        public boolean acknowledge(UUID payload) {
            return active() && payloads.remove(payload);
        }

        /**
         * Pushes every pending time forward by the same amount so relative timing survives a
         * pause, e.g. due 5000 with dischargeAt -1 after hold(200) gives due 5200 and dischargeAt
         * still -1; bridgeUntil 0, dischargeAt -1 and delivered flights are left as they are.
         */
        public void hold(long ticks) {
            due += ticks;
            preparedAt += ticks;
            if (bridgeUntil > 0)
                bridgeUntil += ticks;
            if (dischargeAt >= 0)
                dischargeAt += ticks;
            flights.values().stream().filter(f -> !f.delivered).forEach(f -> f.fired += ticks);
        }
    }

    /**
     * Counts only active missions, so troops of resolved or failed missions are released.
     */
    public int reservedTroops() {
        return missions.values().stream().filter(Mission::active).mapToInt(m -> m.troops.size()).sum();
    }

    /**
     * Counts kind-2 flights whose id is still in payloads, e.g. three such flights with one
     * acknowledged gives 2.
     */
    public int pendingTroops() {
        return missions.values().stream().filter(Mission::active)
                .mapToInt(m -> (int) m.flights.values().stream()
                        .filter(f -> f.kind == 2 && m.payloads.contains(f.id)).count())
                .sum();
    }

    public int reservedPayloads() {
        return missions.values().stream().filter(Mission::active).mapToInt(m -> m.payloads.size()).sum();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (!valid)
            return quarantined.m_6426_();
        // Writing 4 makes a reload skip the legacy steps load runs for older schemas.
        tag.m_128405_("schema", 4);
        tag.m_128379_("paused", paused);
        tag.m_128356_("clock", clock);
        CompoundTag sectorTags = new CompoundTag();
        sectors.forEach((key, h) -> {
            CompoundTag v = new CompoundTag();
            v.m_128350_("heat", h.value);
            v.m_128356_("at", h.at);
            sectorTags.m_128365_(key, v);
        });
        tag.m_128365_("sectors", sectorTags);
        tag.m_128356_("majorReady", majorReady);
        tag.m_128356_("bridgeReady", bridgeReady);
        ListTag people = new ListTag();
        dossiers.forEach((id, d) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            t.m_128356_("eligibleAfter", d.eligibleAfter);
            t.m_128356_("cooled", d.lastCooled);
            t.m_128359_("status", d.status);
            t.m_128405_("recognizedDoctrine", d.lastRecognizedDoctrine);
            t.m_128365_("gasExposures", deathReceipts(d.gasExposures));
            ListTag list = new ListTag();
            d.offenses.forEach((o, e) -> {
                CompoundTag v = new CompoundTag();
                v.m_128359_("type", o.name());
                v.m_128356_("first", e.first);
                v.m_128356_("last", e.last);
                v.m_128379_("active", e.active);
                v.m_128359_("dimension", e.dimension);
                // Positions are stored as a single long and rebuilt by load with
                // BlockPos.m_122022_.
                v.m_128356_("pos", e.pos.m_121878_());
                v.m_128359_("source", e.source);
                list.add(v);
            });
            t.m_128365_("offenses", list);
            CompoundTag heat = new CompoundTag();
            d.heat.forEach(heat::m_128350_);
            t.m_128365_("heat", heat);
            people.add(t);
        });
        tag.m_128365_("dossiers", people);
        ListTag operations = new ListTag();
        missions.values().forEach(m -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", m.id);
            t.m_128362_("target", m.target);
            t.m_128362_("station", m.station);
            t.m_128359_("weapon", m.weapon.name());
            t.m_128359_("phase", m.phase.name());
            t.m_128359_("resumePhase", m.resumePhase.name());
            t.m_128359_("dimension", m.dimension);
            t.m_128356_("impact", m.impact.m_121878_());
            t.m_128405_("deaths", m.deaths);
            t.m_128356_("due", m.due);
            t.m_128356_("bridge", m.bridgeUntil);
            t.m_128405_("shots", m.shots);
            t.m_128405_("stage", m.stage);
            t.m_128379_("paid", m.paid);
            t.m_128359_("reason", m.reason);
            t.m_128405_("total", m.total);
            t.m_128350_("dispatchHeat", m.dispatchHeat);
            t.m_128356_("launchedAt", m.launchedAt);
            t.m_128405_("launchedKind", m.launchedKind);
            t.m_128356_("preparedAt", m.preparedAt);
            t.m_128356_("dischargeAt", m.dischargeAt);
            t.m_128379_("debug", m.debug);
            t.m_128379_("advancementEligible", m.advancementEligible);
            t.m_128379_("confirmedImpact", m.confirmedImpact);
            t.m_128405_("deployedTroops", m.deployedTroops);
            t.m_128405_("killedTroops", m.killedTroops);
            t.m_128365_("squadContributors", deathReceipts(m.squadContributors));
            ListTag flights = new ListTag();
            // Origin and velocity are saved as well as entry, so a reload can keep them instead of
            // the recomputed ones.
            m.flights.values().forEach(f -> {
                CompoundTag v = new CompoundTag();
                v.m_128362_("id", f.id);
                v.m_128405_("kind", f.kind);
                v.m_128356_("fired", f.fired);
                v.m_128356_("destination", f.destination.m_121878_());
                v.m_128347_("x", f.entry.f_82479_);
                v.m_128347_("y", f.entry.f_82480_);
                v.m_128347_("z", f.entry.f_82481_);
                v.m_128359_("payload", f.payload);
                v.m_128347_("ox", f.origin.f_82479_);
                v.m_128347_("oy", f.origin.f_82480_);
                v.m_128347_("oz", f.origin.f_82481_);
                v.m_128347_("vx", f.velocity.f_82479_);
                v.m_128347_("vy", f.velocity.f_82480_);
                v.m_128347_("vz", f.velocity.f_82481_);
                v.m_128379_("delivered", f.delivered);
                v.m_128379_("rejected", f.rejected);
                flights.add(v);
            });
            t.m_128365_("flights", flights);
            t.m_128365_("payloads", uuids(m.payloads));
            t.m_128365_("troops", uuids(m.troops));
            operations.add(t);
        });
        tag.m_128365_("missions", operations);
        return tag;
    }

    /**
     * Writes UUIDs as string tags, the form ids reads back.
     */
    private static ListTag uuids(Set<UUID> ids) {
        ListTag list = new ListTag();
        ids.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
        return list;
    }

    private static CompoundTag deathReceipts(Map<UUID, Integer> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach((id, deaths) -> tag.m_128405_(id.toString(), deaths));
        return tag;
    }

    /**
     * Throws on more than max entries, on any entry that is not an int tag (type 3) or is
     * negative, and through UUID.fromString on a malformed key; load's handler turns all of these
     * into a rejected save.
     */
    private static void deathReceipts(CompoundTag tag, Map<UUID, Integer> target, int max) {
        if (tag.m_128440_() > max)
            throw new IllegalArgumentException("Oversized advancement receipts");
        for (String key : tag.m_128431_()) {
            if (!tag.m_128425_(key, 3) || tag.m_128451_(key) < 0)
                throw new IllegalArgumentException("Invalid death receipt");
            target.put(UUID.fromString(key), tag.m_128451_(key));
        }
    }

    /**
     * Reads string tags (type 8); a bad UUID throws, over max throws, and repeated ids collapse in
     * the set.
     */
    private static void ids(CompoundTag tag, String key, Set<UUID> target, int max) {
        ListTag list = tag.m_128437_(key, 8);
        if (list.size() > max)
            throw new IllegalArgumentException("Oversized unit list");
        for (int i = 0; i < list.size(); i++)
            target.add(UUID.fromString(list.m_128778_(i)));
    }

    /**
     * Builds a fresh instance and fills it from the tag, checking each bound as it goes; any
     * RuntimeException, including a bad cast or enum name, lands in the handler at the end.
     */
    public static PraetorCombatData load(CompoundTag tag) {
        PraetorCombatData data = new PraetorCombatData();
        try {
            // Only schemas 1 through 4 are accepted.
            if (tag.m_128451_("schema") < 1 || tag.m_128451_("schema") > 4)
                throw new IllegalArgumentException("Unknown combat schema");
            data.paused = tag.m_128471_("paused");
            data.clock = Math.max(0, tag.m_128454_("clock"));
            CompoundTag sectors = tag.m_128469_("sectors");
            if (sectors.m_128440_() > 4096)
                throw new IllegalArgumentException("Oversized sectors");
            for (String key : sectors.m_128431_()) {
                CompoundTag h = sectors.m_128469_(key);
                float value = h.m_128457_("heat");
                long at = h.m_128454_("at");
                // Each entry needs a key of at most 256 characters, a finite heat in 0..100 and a
                // non-negative stamp.
                if (key.length() > 256 || !Float.isFinite(value) || value < 0 || value > 100 || at < 0)
                    throw new IllegalArgumentException("Invalid sector heat");
                data.sectors.put(key, new Heat(value, at));
            }
            data.majorReady = tag.m_128454_("majorReady");
            data.bridgeReady = tag.m_128454_("bridgeReady");
            ListTag people = tag.m_128437_("dossiers", 10);
            if (people.size() > 10000)
                throw new IllegalArgumentException("Oversized ledger");
            for (Tag entry : people) {
                CompoundTag t = (CompoundTag) entry;
                // Built with the loaded clock, then its timing fields are overwritten from the
                // save.
                Dossier d = new Dossier(data.clock);
                d.eligibleAfter = t.m_128454_("eligibleAfter");
                d.lastCooled = t.m_128454_("cooled");
                d.status = t.m_128461_("status");
                // A missing key falls back to -1, meaning none.
                d.lastRecognizedDoctrine = t.m_128441_("recognizedDoctrine") ? t.m_128451_("recognizedDoctrine") : -1;
                if (d.lastRecognizedDoctrine < -1 || d.lastRecognizedDoctrine >= PraetorRules.Doctrine.values().length)
                    throw new IllegalArgumentException("Invalid recognized doctrine");
                deathReceipts(t.m_128469_("gasExposures"), d.gasExposures, 8);
                for (Tag value : t.m_128437_("offenses", 10)) {
                    CompoundTag v = (CompoundTag) value;
                    Evidence e = new Evidence(v.m_128454_("last"), v.m_128461_("dimension"),
                            BlockPos.m_122022_(v.m_128454_("pos")), v.m_128461_("source"));
                    e.first = v.m_128454_("first");
                    // A missing flag reads as active.
                    e.active = !v.m_128441_("active") || v.m_128471_("active");
                    // Source length matches record's 180 truncation, and the dimension must give a
                    // non-null result from ResourceLocation.m_135820_.
                    if (e.source.length() > 180 || ResourceLocation.m_135820_(e.dimension) == null)
                        throw new IllegalArgumentException("Invalid evidence");
                    // An unknown type name throws; a repeated type replaces the earlier entry.
                    d.offenses.put(PraetorRules.Offense.valueOf(v.m_128461_("type")), e);
                }
                CompoundTag heat = t.m_128469_("heat");
                if (heat.m_128440_() > 64)
                    throw new IllegalArgumentException("Oversized heat history");
                for (String key : heat.m_128431_()) {
                    float h = heat.m_128457_(key);
                    if (!Float.isFinite(h) || h < 0 || h > 100)
                        throw new IllegalArgumentException("Invalid heat");
                    d.heat.put(key, h);
                }
                data.dossiers.put(t.m_128342_("id"), d);
                // Older saves kept heat only per dossier; carry it over into the shared sector map.
                if (tag.m_128451_("schema") < 4) {
                    // Legacy dossier heat is cooled by clock minus lastCooled and stamped at the
                    // clock, keeping the larger value across dossiers, e.g. heat 60 with
                    // lastCooled 1000 at clock 1400 becomes cool(60, 400) unless the sector
                    // already holds more.
                    d.heat.forEach((key, h) -> {
                        float cooled = PraetorRules.cool(h, data.clock - d.lastCooled);
                        Heat previous = data.sectors.get(key);
                        if (previous == null || previous.value < cooled)
                            data.sectors.put(key, new Heat(cooled, data.clock));
                    });
                }
            }
            ListTag operations = tag.m_128437_("missions", 10);
            // Same ceiling of 64 missions applies to every save.
            if (operations.size() > 64)
                throw new IllegalArgumentException("Oversized operations");
            for (Tag entry : operations) {
                CompoundTag t = (CompoundTag) entry;
                // Constructed from the saved fields so total gets an initial value, then each
                // remaining field is overwritten.
                Mission m = new Mission(t.m_128342_("target"), t.m_128342_("station"),
                        PraetorRules.Weapon.valueOf(t.m_128461_("weapon")), t.m_128461_("dimension"),
                        BlockPos.m_122022_(t.m_128454_("impact")), t.m_128451_("deaths"), t.m_128454_("due"));
                m.id = t.m_128342_("id");
                m.phase = Phase.valueOf(t.m_128461_("phase"));
                m.resumePhase = t.m_128441_("resumePhase") ? Phase.valueOf(t.m_128461_("resumePhase"))
                        : Phase.WARNING;
                m.bridgeUntil = t.m_128454_("bridge");
                m.shots = t.m_128451_("shots");
                m.stage = t.m_128451_("stage");
                m.paid = t.m_128471_("paid");
                m.reason = t.m_128461_("reason");
                // Payloads are read before flights because each undelivered flight must find its
                // id there.
                ids(t, "payloads", m.payloads, 24);
                ids(t, "troops", m.troops, 12);
                // Saves without total default to 5 for SANCTION, 2 for PODS or BREACH, and 3
                // otherwise.
                m.total = t.m_128441_("total") ? t.m_128451_("total")
                        : (m.weapon == PraetorRules.Weapon.SANCTION ? 5
                                : (m.weapon == PraetorRules.Weapon.PODS || m.weapon == PraetorRules.Weapon.BREACH) ? 2 : 3);
                m.dispatchHeat = t.m_128457_("dispatchHeat");
                m.launchedAt = t.m_128441_("launchedAt") ? t.m_128454_("launchedAt") : -1;
                m.launchedKind = t.m_128451_("launchedKind");
                // Without a saved value, preparedAt is due minus 400 floored at 0, e.g. due 1000
                // gives 600 and due 300 gives 0.
                m.preparedAt = t.m_128441_("preparedAt") ? t.m_128454_("preparedAt") : Math.max(0, m.due - 400);
                m.dischargeAt = t.m_128441_("dischargeAt") ? t.m_128454_("dischargeAt") : -1;
                // Active SANCTION missions from older schemas are closed as RESOLVED with no
                // bridge time.
                if (tag.m_128451_("schema") < 4 && m.weapon == PraetorRules.Weapon.SANCTION && m.active()) {
                    m.phase = Phase.RESOLVED;
                    m.reason = "Legacy sanction ended for upgrade";
                    m.bridgeUntil = 0;
                }
                m.debug = t.m_128471_("debug");
                m.advancementEligible = t.m_128471_("advancementEligible");
                m.confirmedImpact = t.m_128471_("confirmedImpact");
                m.deployedTroops = t.m_128451_("deployedTroops");
                m.killedTroops = t.m_128451_("killedTroops");
                // Up to 5 troops deployed, and no more killed than deployed.
                if (m.deployedTroops < 0 || m.deployedTroops > 5 || m.killedTroops < 0 || m.killedTroops > m.deployedTroops)
                    throw new IllegalArgumentException("Invalid squad advancement receipts");
                deathReceipts(t.m_128469_("squadContributors"), m.squadContributors, 5);
                ListTag flights = t.m_128437_("flights", 10);
                if (flights.size() > 50)
                    throw new IllegalArgumentException("Oversized flight list");
                for (Tag value : flights) {
                    CompoundTag v = (CompoundTag) value;
                    Vec3 entryPoint = new Vec3(v.m_128459_("x"), v.m_128459_("y"), v.m_128459_("z"));
                    Flight f = new Flight(v.m_128342_("id"), v.m_128451_("kind"), v.m_128454_("fired"),
                            BlockPos.m_122022_(v.m_128454_("destination")), entryPoint);
                    f.delivered = v.m_128471_("delivered");
                    f.rejected = v.m_128471_("rejected");
                    // When payload fields exist, the saved origin and velocity replace the
                    // recomputed ones, and the payload must be listed in
                    // PraetorBallistics.PAYLOADS with finite, bounded vectors.
                    if (v.m_128441_("payload")) {
                        f.payload = v.m_128461_("payload");
                        f.origin = new Vec3(v.m_128459_("ox"), v.m_128459_("oy"), v.m_128459_("oz"));
                        f.velocity = new Vec3(v.m_128459_("vx"), v.m_128459_("vy"), v.m_128459_("vz"));
                        if (!PraetorBallistics.PAYLOADS.contains(f.payload)
                                || !Double.isFinite(f.origin.m_82556_() + f.velocity.m_82556_())
                                || f.origin.m_82557_(f.entry) > 100_000_000
                                || f.velocity.m_82556_() > 16)
                            throw new IllegalArgumentException("Invalid native flight");
                    }
                    // Kind must be 0..3, fired non-negative, entry finite and within 200.0 * 200.0
                    // of the destination by m_82557_; a rejected flight must be delivered, an
                    // undelivered one must be in payloads, and put returning non-null exposes a
                    // repeated id.
                    if (f.kind < 0 || f.kind > 3 || f.fired < 0 || !Double.isFinite(entryPoint.m_82556_())
                            || entryPoint.m_82557_(Vec3.m_82539_(f.destination)) > 200.0 * 200.0
                            || (f.rejected && !f.delivered)
                            || (!f.delivered && !m.payloads.contains(f.id))
                            || m.flights.put(f.id, f) != null)
                        throw new IllegalArgumentException("Invalid flight receipt");
                }
                // Missions are only accepted in the two named dimensions and with every counter,
                // tick and heat in range; a repeated mission id fails the same way.
                if (!Set.of("minecraft:overworld", "minecraft:the_end").contains(m.dimension) || m.total < 1
                        || m.total > 50
                        || m.shots < 0 || m.shots > m.total || !Float.isFinite(m.dispatchHeat) || m.dispatchHeat < 0
                        || m.dispatchHeat > 100 || m.stage < 1
                        || m.stage > 4 || m.deaths < 0 || m.due < 0 || m.bridgeUntil < 0 || m.dischargeAt < -1
                        || m.launchedAt < -1 || m.launchedKind < 0
                        || m.launchedKind > 3 || !Set.of(Phase.WARNING, Phase.FLIGHT, Phase.HUNT).contains(m.resumePhase)
                        || data.missions.put(m.id, m) != null)
                    throw new IllegalArgumentException("Invalid mission state");
            }
        } catch (RuntimeException invalid) {
            // Keep the rejected save untouched so it is written back unchanged.
            data.valid = false;
            data.quarantined = tag.m_6426_();
            // Only missions and dossiers are emptied; sectors and scalar fields keep whatever was
            // read before the failure.
            data.missions.clear();
            data.dossiers.clear();
        }
        return data;
    }
}
