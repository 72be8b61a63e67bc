/*
 * Persistent record of the Citadel encounter, kept under ffbox_citadel_encounter: the completion
 * flags, the replacement time and the optional live Session. load accepts only schema 1. An
 * unreadable record is kept whole in quarantined, marked invalid and written back unchanged, so
 * the commands refuse to act instead of overwriting it. Session keeps all timing in milliseconds
 * from its start and builds the CitadelSnapshot values for the network.
 */
package net.dorvavan.ffbox.common.citadel;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CitadelSavedData extends SavedData {
    public static final int SCHEMA = 1;
    public boolean spaceReady;
    public boolean completed;
    /**
     * False only for quarantined data, and the commands check it before changing anything.
     */
    public boolean valid = true;
    private CompoundTag quarantined;
    /** Server wall-clock timestamp (ms) at which the replacement is due. */
    public long replacementDue;
    public Session session;

    public static CitadelSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(CitadelSavedData::load,
                CitadelSavedData::new, "ffbox_citadel_encounter");
    }

    public static CitadelSavedData load(CompoundTag tag) {
        CitadelSavedData data = new CitadelSavedData();
        // 3 = int tag type
        if (!tag.m_128425_("schema", 3) || tag.m_128451_("schema") != SCHEMA)
            return quarantine(tag);
        // Reached only when schema is an int equal to SCHEMA.
        data.spaceReady = tag.m_128471_("spaceReady");
        data.completed = tag.m_128471_("completed");
        data.replacementDue = tag.m_128454_("replacementDue");
        // If the session fails to load, for example because it has no id, the whole record is
        // quarantined and the flags already read are discarded.
        try {
            // 10 = compound tag type
            if (tag.m_128425_("session", 10))
                data.session = Session.load(tag.m_128469_("session"));
        } catch (RuntimeException invalid) {
            return quarantine(tag);
        }
        return data;
    }

    private static CitadelSavedData quarantine(CompoundTag tag) {
        CitadelSavedData data = new CitadelSavedData();
        data.valid = false;
        data.quarantined = tag.m_6426_();
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Quarantined data is written back as loaded, so saving never replaces it with defaults.
        if (!valid) return quarantined.m_6426_();
        tag.m_128405_("schema", SCHEMA);
        tag.m_128379_("spaceReady", spaceReady);
        tag.m_128379_("completed", completed);
        tag.m_128356_("replacementDue", replacementDue);
        if (session != null) tag.m_128365_("session", session.save());
        return tag;
    }

    public static final class Session {
        public final UUID id;
        /**
         * Milliseconds from session start. elapsed stays within 0..impact + AFTER_DURATION.
         */
        public final long impact;
        public long elapsed;
        /**
         * Raised on pause, resume, stall, seek and load, so each such change carries a new
         * revision in snapshots.
         */
        public long revision;
        /**
         * Bit i set means cue i has been handled.
         */
        public int cues;
        public boolean paused;
        public float heading;
        public float elevation = 58.0f;
        public float audioLead = 2.7333333f;
        public Session(long impact, float heading) { this(UUID.randomUUID(), impact, heading); }

        private Session(UUID id,
                        long impact,
                        float heading) {
            this.id = id;
            this.impact = impact;
            this.heading = heading;
        }

        public void advance(long millis) {
            if (paused) return;
            // Negative input counts as 0, and the result is capped, so with impact 50,000 it never
            // exceeds 50,000 + AFTER_DURATION.
            elapsed = Math.min(impact + CitadelTimeline.AFTER_DURATION, elapsed + Math.max(0L, millis));
        }

        public void seek(long millis) {
            elapsed = Math.max(0L, Math.min(impact + CitadelTimeline.AFTER_DURATION, millis));
            // Cue bits are only ever added, so seeking backward keeps cues already marked and they
            // are not replayed.
            cues |= CitadelTimeline.cuesBefore(elapsed, impact, audioLead);
            revision++;
        }

        public CitadelSnapshot snapshot(long sequence,
                                        boolean preview) {
            return new CitadelSnapshot(id, sequence, revision, elapsed, impact,
                    true, paused || elapsed >= impact + CitadelTimeline.AFTER_DURATION,
                    preview, heading, elevation, audioLead);
        }

        /**
         * paused is not written, and load always restores the session paused.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", id);
            tag.m_128356_("impact", impact);
            tag.m_128356_("elapsed", elapsed);
            tag.m_128356_("revision", revision);
            tag.m_128405_("cues", cues);
            tag.m_128350_("heading", heading);
            tag.m_128350_("elevation", elevation);
            tag.m_128350_("audioLead", audioLead);
            return tag;
        }

        public static Session load(CompoundTag tag) {
            if (!tag.m_128403_("id")) throw new IllegalStateException("Citadel session missing identity");
            Session s = new Session(tag.m_128342_("id"), tag.m_128454_("impact"),
                    tag.m_128457_("heading"));
            s.elapsed = tag.m_128454_("elapsed");
            // The revision is one above the saved value, so the first snapshot after a reload
            // differs from any sent before it.
            s.revision = tag.m_128454_("revision") + 1L;
            s.cues = tag.m_128451_("cues");
            s.elevation = tag.m_128457_("elevation");
            s.audioLead = tag.m_128457_("audioLead");
            // A reloaded session waits for resume instead of continuing on its own.
            s.paused = true;
            s.snapshot(0, false);
            return s;
        }
    }
}
