/*
 * Stores the progress of a platform placement job that runs through nine segments (0 to 8), so the
 * job can resume after a server restart. get fetches the one shared instance from the overworld's
 * data storage, load rebuilds it from NBT with each value clamped into range, and m_7176_ writes
 * the same keys back. startScan or beginSegment set the job running, the setters advance its
 * cursors, retry and tickRetryDelay pause it, and finish or resetState end it. Each mutator marks
 * the data dirty so the change is saved.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent, resumable platform placement pipeline state. */
public final class NemesisPlatformPlacementSavedData extends SavedData {
    public static final String DATA_NAME = "ffbox_nemesis_platform";

    /** Persisted layout/state version. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * New data starts at the current version; load raises a missing or zero value to 1.
     */
    private int schemaVersion = CURRENT_SCHEMA_VERSION;
    private boolean legacyImported;
    private boolean requested;
    private boolean running;
    private boolean complete;
    private boolean existingPlatformImported;
    /**
     * Bit set of finished segments: bit n set means segment n is done, and only bits 0 to 8 are
     * used, so segments 0 and 2 done is 0b101, or 5.
     */
    private int completedSegments;
    private int currentSegment;
    /**
     * Holds a name set in this class (idle, scanning, chunks, retry, complete) or any non-blank
     * string passed to setPhaseAndCursor; safePhase turns null or blank input into idle.
     */
    private String phase = "idle";
    private int cursor;
    private int chunkCursor;
    private int retryDelay;
    private int retries;
    /**
     * setOwnedForcedChunks turns null into an empty array and stores a copy, and the getter
     * returns a copy, so callers cannot change the stored array through either.
     */
    private long[] ownedForcedChunks = new long[0];
    private String lastError = "";

    /**
     * Looks up the instance in the overworld's data storage under DATA_NAME, using load when saved
     * data exists and the no-argument constructor otherwise, so callers on one server share one
     * instance.
     */
    public static NemesisPlatformPlacementSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                NemesisPlatformPlacementSavedData::load,
                NemesisPlatformPlacementSavedData::new,
                DATA_NAME);
    }

    public static NemesisPlatformPlacementSavedData load(CompoundTag tag) {
        NemesisPlatformPlacementSavedData data = new NemesisPlatformPlacementSavedData();
        // Missing keys read as 0, false or an empty string, so an empty tag gives an idle job at
        // schema version 1.
        data.schemaVersion = Math.max(1, tag.m_128451_("SchemaVersion"));
        data.legacyImported = tag.m_128471_("LegacyImported");
        data.requested = tag.m_128471_("Requested");
        data.running = tag.m_128471_("Running");
        data.complete = tag.m_128471_("Complete");
        data.existingPlatformImported = tag.m_128471_("ExistingPlatformImported");
        // The mask drops bits above segment 8, so a stored 1023 loads as 511.
        data.completedSegments = tag.m_128451_("CompletedSegments") & 0x1FF;
        data.currentSegment = clampSegment(tag.m_128451_("CurrentSegment"));
        // A blank stored phase falls back to idle.
        data.phase = safePhase(tag.m_128461_("Phase"));
        data.cursor = Math.max(0, tag.m_128451_("Cursor"));
        data.chunkCursor = Math.max(0, tag.m_128451_("ChunkCursor"));
        data.retryDelay = Math.max(0, tag.m_128451_("RetryDelay"));
        data.retries = Math.max(0, tag.m_128451_("Retries"));
        data.ownedForcedChunks = tag.m_128467_("OwnedForcedChunks");
        data.lastError = tag.m_128461_("LastError");
        return data;
    }

    /**
     * Writes every field under the same keys that load reads, so saving and then loading gives
     * back the same state.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("SchemaVersion", schemaVersion);
        tag.m_128379_("LegacyImported", legacyImported);
        tag.m_128379_("Requested", requested);
        tag.m_128379_("Running", running);
        tag.m_128379_("Complete", complete);
        tag.m_128379_("ExistingPlatformImported", existingPlatformImported);
        tag.m_128405_("CompletedSegments", completedSegments);
        tag.m_128405_("CurrentSegment", currentSegment);
        tag.m_128359_("Phase", phase);
        tag.m_128405_("Cursor", cursor);
        tag.m_128405_("ChunkCursor", chunkCursor);
        tag.m_128405_("RetryDelay", retryDelay);
        tag.m_128405_("Retries", retries);
        tag.m_128388_("OwnedForcedChunks", ownedForcedChunks);
        tag.m_128359_("LastError", lastError);
        return tag;
    }

    public boolean legacyImported() { return legacyImported; }
    public boolean requested() { return requested; }
    public boolean running() { return running; }
    public boolean complete() { return complete; }
    public boolean existingPlatformImported() { return existingPlatformImported; }
    public int currentSegment() { return currentSegment; }
    public String phase() { return phase; }
    public int cursor() { return cursor; }
    public int chunkCursor() { return chunkCursor; }
    public int retryDelay() { return retryDelay; }
    public int retries() { return retries; }
    /**
     * Returns a copy, so the caller can change it without touching the saved data.
     */
    public long[] ownedForcedChunks() { return ownedForcedChunks.clone(); }
    public String lastError() { return lastError; }
    /**
     * Indices outside 0 to 8 report false instead of throwing.
     */
    public boolean segmentComplete(int segment) {
        return segment >= 0 && segment < 9
                && (completedSegments & (1 << segment)) != 0;
    }
    /**
     * Counts the set bits: segments 0 and 2 done (0b101) gives 2.
     */
    public int completedCount() { return Integer.bitCount(completedSegments); }

    /**
     * Runs at most once per saved file. The first call sets legacyImported and, if any legacy flag
     * is true, marks the job requested and running in the scanning phase; later calls return at
     * once. Completed segments and the complete flag are left unchanged.
     */
    public void importLegacy(boolean legacyDone, boolean legacyRunning, boolean legacyLayoutComplete) {
        if (legacyImported) return;
        legacyImported = true;
        requested = legacyDone || legacyRunning || legacyLayoutComplete;
        running = requested;
        phase = requested ? "scanning" : "idle";
        cursor = 0;
        chunkCursor = 0;
        m_77762_();
    }

    /**
     * Restarts at segment 0 in the scanning phase with the cursors and the delay cleared;
     * completed segments and the retry count are kept.
     */
    public void startScan() {
        requested = true;
        running = true;
        complete = false;
        phase = "scanning";
        currentSegment = 0;
        cursor = 0;
        chunkCursor = 0;
        retryDelay = 0;
        lastError = "";
        m_77762_();
    }

    public void markExistingImported() {
        existingPlatformImported = true;
        m_77762_();
    }

    public void markSegmentComplete(int segment) {
        // Out-of-range segments are ignored and the data is not marked dirty.
        if (segment < 0 || segment >= 9) return;
        completedSegments |= 1 << segment;
        m_77762_();
    }

    public void clearSegment(int segment) {
        if (segment < 0 || segment >= 9) return;
        completedSegments &= ~(1 << segment);
        m_77762_();
    }

    /**
     * Like startScan, but it enters the chunks phase for the given segment, clamped to 0..8, so 12
     * becomes 8.
     */
    public void beginSegment(int segment) {
        requested = true;
        running = true;
        complete = false;
        currentSegment = clampSegment(segment);
        phase = "chunks";
        cursor = 0;
        chunkCursor = 0;
        retryDelay = 0;
        lastError = "";
        m_77762_();
    }

    public void setPhaseAndCursor(String newPhase, int newCursor) {
        phase = safePhase(newPhase);
        cursor = Math.max(0, newCursor);
        m_77762_();
    }

    public void setCursor(int newCursor) {
        cursor = Math.max(0, newCursor);
        m_77762_();
    }

    public void setChunkCursor(int newCursor) {
        chunkCursor = Math.max(0, newCursor);
        m_77762_();
    }

    public void setOwnedForcedChunks(long[] chunks) {
        ownedForcedChunks = chunks == null ? new long[0] : chunks.clone();
        m_77762_();
    }

    /**
     * Enters the retry phase, resets both cursors and counts the attempt; a delay below 1 becomes
     * 1, so the next tickRetryDelay call ends the wait.
     */
    public void retry(String message, int delayTicks) {
        phase = "retry";
        cursor = 0;
        chunkCursor = 0;
        retryDelay = Math.max(1, delayTicks);
        retries++;
        lastError = message == null ? "" : message;
        m_77762_();
    }

    /**
     * Counts the delay down by one per call and returns true once it reaches zero: after
     * retry(msg, 3) the calls return false, false, true. With no delay left it returns true
     * without marking dirty.
     */
    public boolean tickRetryDelay() {
        if (retryDelay <= 0) return true;
        retryDelay--;
        m_77762_();
        return retryDelay <= 0;
    }

    /**
     * Leaves currentSegment on the last segment, 8, and clears the request; completed segments,
     * retries and owned chunks are kept.
     */
    public void finish() {
        requested = false;
        running = false;
        complete = true;
        phase = "complete";
        currentSegment = 8;
        cursor = 0;
        chunkCursor = 0;
        retryDelay = 0;
        lastError = "";
        m_77762_();
    }

    /**
     * Clears progress, segments and retries but keeps legacyImported, existingPlatformImported and
     * ownedForcedChunks, so importLegacy still does nothing after a reset.
     */
    public void resetState() {
        requested = false;
        running = false;
        complete = false;
        completedSegments = 0;
        currentSegment = 0;
        phase = "idle";
        cursor = 0;
        chunkCursor = 0;
        retryDelay = 0;
        retries = 0;
        lastError = "";
        m_77762_();
    }

    /**
     * Pins indices to 0..8: -3 becomes 0 and 12 becomes 8.
     */
    private static int clampSegment(int segment) {
        return Math.max(0, Math.min(8, segment));
    }
    private static String safePhase(String value) { return value == null || value.isBlank() ? "idle" : value; }
}
