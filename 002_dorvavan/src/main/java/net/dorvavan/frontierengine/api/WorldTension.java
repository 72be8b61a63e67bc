/*
 * Holds one world-wide tension value and the set of milestone ids already applied, as SavedData
 * taken from the overworld's storage under ID. After loading, only applyMilestone changes the
 * value. It records the id, adds the amount clamped to 0..100, notes the source and delta, bumps
 * the revision and calls m_77762_. snapshot copies the fields out for readers, with a flag for
 * whether a world was found. load restores the same keys that m_7176_ writes.
 */
package net.dorvavan.frontierengine.api;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide tension, 0..100, raised once per milestone id. Kept in the overworld's saved data.
 */
public final class WorldTension extends SavedData {
    public static final String ID = "frontierengine_tension";
    /**
     * Caps the stored lastSource at 128 characters; the milestone set keeps the full ids.
     */
    private static final int MAX_SOURCE = 128;

    private final Set<String> milestones = new LinkedHashSet<>();
    private double value;
    /**
     * Grows by one per applied milestone, so two snapshots with equal revisions saw the same
     * changes.
     */
    private long revision;
    private String lastSource = "";
    private double lastDelta;

    private WorldTension() {
    }

    public record Snapshot(boolean available, double value, long revision, String lastSource, double lastDelta,
                           int milestones) {
    }

    /** A repeated id is ignored, so each milestone raises tension once per world. */
    public static void applyMilestone(MinecraftServer server, String id, int amount) {
        WorldTension tension = get(server);
        // add returns false for an id already in the set, which ends the call before anything
        // changes; a missing world or a null id also changes nothing.
        if (tension == null || id == null || !tension.milestones.add(id)) {
            return;
        }
        // Clamp example: 95 plus 10 gives 100, and 3 plus -10 gives 0. lastDelta still records the
        // full amount, not the clamped change.
        tension.value = Math.max(0.0, Math.min(100.0, tension.value + amount));
        tension.lastSource = id.length() > MAX_SOURCE ? id.substring(0, MAX_SOURCE) : id;
        tension.lastDelta = amount;
        tension.revision++;
        tension.m_77762_();
    }

    /** Without a server there is no world to read, and the snapshot says so. */
    public static Snapshot snapshot(MinecraftServer server) {
        WorldTension t = get(server);
        // Without a world the snapshot is marked unavailable and carries zeros and an empty
        // source.
        return t == null ? new Snapshot(false, 0.0, 0L, "", 0.0, 0)
                : new Snapshot(true, t.value, t.revision, t.lastSource, t.lastDelta, t.milestones.size());
    }

    private static WorldTension get(MinecraftServer server) {
        // The overworld's storage is given load as the reader and the private constructor as the
        // factory, under ID.
        return server == null ? null
                : server.m_129783_().m_8895_().m_164861_(WorldTension::load, WorldTension::new, ID);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128347_("value", value);
        tag.m_128356_("revision", revision);
        tag.m_128359_("lastSource", lastSource);
        tag.m_128347_("lastDelta", lastDelta);
        ListTag ids = new ListTag();
        // The LinkedHashSet keeps the ids in the order they were first applied, and the list is
        // saved and reloaded in that order.
        for (String id : milestones) {
            ids.add(StringTag.m_129297_(id));
        }
        tag.m_128365_("milestones", ids);
        return tag;
    }

    private static WorldTension load(CompoundTag tag) {
        WorldTension t = new WorldTension();
        t.value = tag.m_128459_("value");
        t.revision = tag.m_128454_("revision");
        t.lastSource = tag.m_128461_("lastSource");
        t.lastDelta = tag.m_128459_("lastDelta");
        ListTag ids = tag.m_128437_("milestones", 8);
        for (int i = 0; i < ids.size(); i++) {
            t.milestones.add(ids.m_128778_(i));
        }
        return t;
    }
}
