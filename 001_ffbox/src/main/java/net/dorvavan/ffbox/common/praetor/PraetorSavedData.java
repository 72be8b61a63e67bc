/*
 * Stores encounter state in the overworld's data storage. get loads it or creates it empty. load
 * checks the schema and the session and, if any check fails, keeps a copy of the raw tag so that
 * saving writes it back untouched. Session holds the encounter clock, in milliseconds, and the
 * ship systems. advance moves the clock and recomputes capacitor and heat, and disrupt changes
 * systems once the script has ended. Both mutate the session without marking the outer data for
 * saving; reset and prepareTest do mark it.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent encounter state, stored with the overworld. */
public final class PraetorSavedData extends SavedData {
    public static final int SCHEMA = 3;
    public boolean valid = true;
    public boolean armed;
    public boolean escaped;
    public Session session;
    private CompoundTag quarantined;

    public static PraetorSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PraetorSavedData::load, PraetorSavedData::new, "ffbox_praetor_encounter");
    }

    public void reset() {
        session = null;
        armed = false;
        escaped = false;
        m_77762_();
    }

    public void prepareTest() {
        if (session == null) {
            // A new session starts at the prelude's beginning, so it is marked test-only here as
            // well.
            session = new Session(0f, 58f);
            session.testOnly = true;
        }
        if (session.elapsed < PraetorTimeline.RECOVERED) {
            session.testOnly = true;
            // Jumps the clock to RECOVERED with all eight cue bits set, so none of the earlier
            // script replays.
            session.elapsed = PraetorTimeline.RECOVERED;
            session.cues = 0xff;
        }
        session.paused = false;
        // The revision bump tells snapshot readers that state changed.
        ++session.revision;
        m_77762_();
    }

    public static PraetorSavedData load(CompoundTag tag) {
        PraetorSavedData data = new PraetorSavedData();
        try {
            int schema = tag.m_128451_("schema");
            // The schema must be stored as an int tag and lie between 1 and SCHEMA; any other tag
            // type or value quarantines the data.
            if (!tag.m_128425_("schema", 3) || schema < 1 || schema > SCHEMA) throw new IllegalArgumentException("Unknown schema");
            data.armed = tag.m_128471_("armed");
            data.escaped = tag.m_128471_("escaped");
            // The session is optional, but Session.load throws on a missing id or bad cues, and
            // that exception also lands in the catch below.
            if (tag.m_128425_("session", 10)) data.session = Session.load(tag.m_128469_("session"));
            // Schema 1 data is rejected if it has a negative clock or more than seven cue bits
            // set.
            if (schema == 1 && data.session != null && (data.session.elapsed < 0 || data.session.cues > 127)) throw new IllegalArgumentException("Invalid legacy state");
            if (data.escaped && data.session != null && data.session.elapsed < PraetorTimeline.WARP) throw new IllegalArgumentException("Departure precedes warp");
        } catch (RuntimeException invalid) {
            data.valid = false;
            // Fields set before the failure stay on the object, but saving ignores them while
            // valid is false.
            data.quarantined = tag.m_6426_();
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Unreadable data is kept and written back unchanged.
        if (!valid) return quarantined.m_6426_();
        // Returns a copy, so later edits to the returned tag cannot alter the quarantined
        // original.
        tag.m_128405_("schema", SCHEMA);
        tag.m_128379_("armed", armed);
        tag.m_128379_("escaped", escaped);
        if (session != null) tag.m_128365_("session", session.save());
        return tag;
    }

    public static final class Session {
        public final UUID id;
        /**
         * The clock starts at minus the prelude length, which matches the negative cue times in
         * PraetorPrelude.
         */
        public long elapsed = -300_000L, revision;
        /**
         * Bitmask of the cues already played; load accepts only the low eight bits.
         */
        public int cues;
        public boolean paused, cooling = true, testOnly;
        public float heading, elevation, capacitor = 100, heat;
        public int relays = 3;

        public Session(float heading, float elevation) {
            this(UUID.randomUUID(), heading, elevation);
        }

        private Session(UUID id, float heading, float elevation) {
            this.id = id;
            this.heading = heading;
            this.elevation = elevation;
        }

        public void advance(long delta) {
            if (paused || delta <= 0) return;
            long old = elapsed;
            // Each call advances at most 2 seconds, however long the real gap was, and the clock
            // never passes RECOVERED.
            elapsed = Math.min(PraetorTimeline.RECOVERED, elapsed + Math.min(delta, 2_000));
            // Before EMP_HIT, capacitor and heat follow scripted curves of the clock instead of
            // accumulating.
            if (elapsed < PraetorTimeline.EMP_HIT) {
                capacitor = PraetorTimeline.battleCharge(elapsed);
                heat = PraetorTimeline.battleHeat(elapsed);
                return;
            }
            // The single call that crosses EMP_HIT empties the capacitor and sets heat to 70.
            if (old < PraetorTimeline.EMP_HIT) {
                capacitor = 0;
                heat = 70;
                return;
            }
            double seconds = Math.min(delta, 2_000) / 1_000.0;
            // The capacitor recharges at 0.35 per second until RECOVERED and 1.5 afterwards, up to
            // 100. With cooling off, heat climbs 1.5 per second, so 70 becomes 73 after a 2-second
            // step; with cooling on it falls 1.2 per second, kept within 0..100.
            capacitor = (float) Math.min(100, capacitor + seconds * (elapsed < PraetorTimeline.RECOVERED ? .35 : 1.5));
            heat = (float) Math.max(0, Math.min(100, heat + seconds * (cooling ? -1.2 : 1.5)));
        }

        public boolean disrupt(String system) {
            // Every system is locked until the script ends, and an unknown name returns false
            // without bumping the revision.
            if (elapsed < PraetorTimeline.SCRIPT_END) return false;
            switch (system) {
                case "relay" -> relays = Math.max(0, relays - 1);
                case "cooling" -> cooling = false;
                case "capacitor" -> capacitor = 0;
                case "repair" -> {
                    // Repair restores relays and cooling but leaves the capacitor as it is.
                    relays = 3;
                    cooling = true;
                }
                default -> {
                    return false;
                }
            }
            ++revision;
            return true;
        }

        public PraetorSnapshot snapshot(long sequence, boolean escaped) {
            // The caller supplies the sequence and the escaped flag; the last two arguments are
            // fixed at -1 and false.
            return new PraetorSnapshot(id, sequence, revision, elapsed, true, paused, escaped, heading, elevation, capacitor, heat, relays, cooling, -1L, false);
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", id);
            tag.m_128356_("elapsed", elapsed);
            tag.m_128356_("revision", revision);
            tag.m_128405_("cues", cues);
            tag.m_128350_("heading", heading);
            tag.m_128350_("elevation", elevation);
            tag.m_128350_("capacitor", capacitor);
            tag.m_128350_("heat", heat);
            tag.m_128405_("relays", relays);
            tag.m_128379_("cooling", cooling);
            tag.m_128379_("testOnly", testOnly);
            return tag;
        }

        public static Session load(CompoundTag tag) {
            if (!tag.m_128403_("id")) throw new IllegalArgumentException("Missing identity");
            Session s = new Session(tag.m_128342_("id"), tag.m_128457_("heading"), tag.m_128457_("elevation"));
            s.elapsed = tag.m_128454_("elapsed");
            // Paused is not saved. The revision goes up by one, so snapshots after a reload differ
            // from every snapshot taken before it.
            s.revision = tag.m_128454_("revision") + 1;
            s.cues = tag.m_128451_("cues");
            s.capacitor = tag.m_128457_("capacitor");
            s.heat = tag.m_128457_("heat");
            s.relays = tag.m_128451_("relays");
            s.cooling = tag.m_128471_("cooling");
            s.testOnly = tag.m_128471_("testOnly");
            // Rejects negative values and any bit above the low eight.
            if (s.cues < 0 || (s.cues & ~0xff) != 0) throw new IllegalArgumentException("Invalid dialogue receipts");
            // A session reloaded before the script ends comes back paused.
            s.paused = s.elapsed < PraetorTimeline.SCRIPT_END;
            s.snapshot(0, false);
            return s;
        }
    }
}
