/*
 * Stores frontier tower runs in the world's saved data as NBT and rebuilds them on load. get
 * fetches the instance under DATA_NAME, using load for existing data and the constructor
 * otherwise. load checks the schema, the type of every field and the size of every list before
 * building TowerRunStore.Entry values, and any mismatch throws instead of falling back to
 * defaults. m_7176_ writes the store's snapshot back in the same layout. The store is given this
 * object's m_77762_ as its callback, and the restored store is given the same callback.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TowerSavedData extends SavedData {
    public static final String DATA_NAME = "ffbox_frontier_tower";
    public static final int SCHEMA = 1;
    /**
     * Four is the site count used for fresh data; loaded data takes its site count from the
     * "SiteCount" field.
     */
    private TowerRunStore store = new TowerRunStore(4, this::m_77762_);

    public TowerRunStore runs() { return store; }
    public static TowerSavedData get(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(TowerSavedData::load, TowerSavedData::new, DATA_NAME); }

    public static TowerSavedData load(CompoundTag tag) {
        // Each require call names the tag type the field must have, so a missing or wrongly typed
        // field throws here instead of reading as zero or empty.
        require(tag, "Schema", 3); require(tag, "SiteCount", 3); require(tag, "Runs", 9);
        // An unknown schema throws rather than yielding empty data, so saved data in another
        // layout is not replaced by a blank instance.
        if (tag.m_128451_("Schema") != SCHEMA) throw new IllegalArgumentException("Unsupported tower schema; refusing to replace saved data");
        TowerSavedData data = new TowerSavedData();
        // At most 256 runs are accepted; list() throws on a longer list.
        ListTag values = list(tag, "Runs", 256);
        List<TowerRunStore.Entry> entries = new ArrayList<>();
        for (Tag raw : values) {
            // The cast cannot fail because list() has already checked that a non-empty list holds
            // compound tags.
            CompoundTag value = (CompoundTag) raw; require(value, "Site", 3); require(value, "Cleaned", 1); require(value, "Run", 10);
            entries.add(new TowerRunStore.Entry(value.m_128451_("Site"), value.m_128471_("Cleaned"), readRun(value.m_128469_("Run"))));
        }
        // The restored store replaces the default store built by the field initializer, and its
        // callback is bound to the new instance, not to this method's caller.
        data.store = TowerRunStore.restore(tag.m_128451_("SiteCount"), entries, data::m_77762_);
        data.m_77762_(); return data;
    }

    /**
     * Writes Schema, SiteCount and one compound per store entry holding Site, Cleaned and the
     * serialized run, which are exactly the fields load requires.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Schema", SCHEMA); tag.m_128405_("SiteCount", store.siteCount()); ListTag runs = new ListTag();
        for (TowerRunStore.Entry entry : store.snapshot()) {
            CompoundTag value = new CompoundTag(); value.m_128405_("Site", entry.site()); value.m_128379_("Cleaned", entry.cleaned()); value.m_128365_("Run", writeRun(entry.run())); runs.add(value);
        }
        tag.m_128365_("Runs", runs); return tag;
    }

    /**
     * Pending and banked floors are written sorted, so the same run always produces the same tag
     * whatever order its sets iterate in.
     */
    private static CompoundTag writeRun(TowerRun.Snapshot snapshot) {
        CompoundTag tag = new CompoundTag(); tag.m_128362_("Id", snapshot.id()); tag.m_128405_("FloorLimit", snapshot.floorLimit()); tag.m_128405_("Floor", snapshot.floor());
        tag.m_128405_("Wave", snapshot.wave()); tag.m_128405_("WaveCount", snapshot.waveCount()); tag.m_128356_("Epoch", snapshot.epoch());
        tag.m_128359_("Phase", snapshot.phase().name()); tag.m_128359_("ResumePhase", snapshot.resumePhase().name()); ListTag members = new ListTag();
        for (TowerRun.MemberSnapshot member : snapshot.members()) {
            CompoundTag value = new CompoundTag(); value.m_128362_("Player", member.player()); value.m_128405_("Lives", member.lives()); value.m_128405_("LifeEpoch", member.lifeEpoch());
            value.m_128359_("Status", member.status().name()); value.m_128379_("Returned", member.returned()); value.m_128385_("Pending", member.pending().stream().mapToInt(Integer::intValue).sorted().toArray());
            value.m_128385_("Banked", member.banked().stream().mapToInt(Integer::intValue).sorted().toArray()); CompoundTag origin = new CompoundTag(); TowerRun.ReturnPoint p = member.origin();
            origin.m_128359_("Dimension", p.dimension()); origin.m_128347_("X", p.x()); origin.m_128347_("Y", p.y()); origin.m_128347_("Z", p.z()); origin.m_128350_("Yaw", p.yaw()); origin.m_128350_("Pitch", p.pitch());
            value.m_128365_("Origin", origin); members.add(value);
        }
        tag.m_128365_("Members", members); tag.m_128365_("Arrived", writeIds(snapshot.arrived())); tag.m_128365_("Enemies", writeIds(snapshot.enemies()));
        return tag;
    }

    /**
     * Limits are at most 4 members, 4 arrived IDs and 64 enemy IDs. An unknown Phase or Status
     * name makes Enum.valueOf throw IllegalArgumentException, the same exception the other checks
     * use.
     */
    private static TowerRun.Snapshot readRun(CompoundTag tag) {
        for (String name : List.of("FloorLimit", "Floor", "Wave", "WaveCount")) require(tag, name, 3); require(tag, "Epoch", 4); require(tag, "Phase", 8); require(tag, "ResumePhase", 8);
        List<TowerRun.MemberSnapshot> members = new ArrayList<>();
        // Each member's Origin compound must carry every coordinate and angle, so a partial return
        // point rejects the whole save.
        for (Tag raw : list(tag, "Members", 4)) {
            CompoundTag value = (CompoundTag) raw; require(value, "Lives", 3); require(value, "LifeEpoch", 3); require(value, "Status", 8); require(value, "Returned", 1); require(value, "Origin", 10);
            CompoundTag origin = value.m_128469_("Origin"); require(origin, "Dimension", 8); for (String name : List.of("X", "Y", "Z")) require(origin, name, 6); require(origin, "Yaw", 5); require(origin, "Pitch", 5);
            members.add(new TowerRun.MemberSnapshot(uuid(value, "Player"), new TowerRun.ReturnPoint(origin.m_128461_("Dimension"), origin.m_128459_("X"), origin.m_128459_("Y"), origin.m_128459_("Z"), origin.m_128457_("Yaw"), origin.m_128457_("Pitch")), value.m_128451_("Lives"), value.m_128451_("LifeEpoch"), TowerRun.Status.valueOf(value.m_128461_("Status")), value.m_128471_("Returned"), readFloors(value, "Pending"), readFloors(value, "Banked")));
        }
        return new TowerRun.Snapshot(uuid(tag, "Id"), tag.m_128451_("FloorLimit"), tag.m_128451_("Floor"), tag.m_128451_("Wave"), tag.m_128451_("WaveCount"), tag.m_128454_("Epoch"), TowerRun.Phase.valueOf(tag.m_128461_("Phase")), TowerRun.Phase.valueOf(tag.m_128461_("ResumePhase")), members, readIds(tag, "Arrived", 4), readIds(tag, "Enemies", 64));
    }
    /**
     * IDs are sorted before writing so that output order does not depend on the set's iteration
     * order.
     */
    private static ListTag writeIds(Set<UUID> ids) { ListTag out = new ListTag(); ids.stream().sorted().forEach(id -> { CompoundTag value = new CompoundTag(); value.m_128362_("Id", id); out.add(value); }); return out; }
    /**
     * A duplicate UUID throws instead of being merged. The LinkedHashSet keeps the order stored in
     * the file.
     */
    private static Set<UUID> readIds(CompoundTag parent, String key, int max) { Set<UUID> out = new LinkedHashSet<>(); for (Tag raw : list(parent, key, max)) if (!out.add(uuid((CompoundTag) raw, "Id"))) throw new IllegalArgumentException("Duplicate UUID"); return out; }
    /**
     * At most 10 floor numbers are accepted per key, and a repeated floor throws rather than being
     * collapsed.
     */
    private static Set<Integer> readFloors(CompoundTag parent, String key) { require(parent, key, 11); int[] values = parent.m_128465_(key); if (values.length > 10) throw new IllegalArgumentException("Too many rewards"); Set<Integer> out = new LinkedHashSet<>(); for (int value : values) if (!out.add(value)) throw new IllegalArgumentException("Duplicate milestone"); return out; }
    /**
     * The size limit applies to every list. The element-type check is skipped for an empty list,
     * so an empty list of any type passes.
     */
    private static ListTag list(CompoundTag parent, String key, int max) { require(parent, key, 9); ListTag value = (ListTag) parent.m_128423_(key); if (value.size() > max || (!value.isEmpty() && value.m_7264_() != 10)) throw new IllegalArgumentException("Invalid tower list: " + key); return value; }
    /**
     * Reads through uuid() fail with a message naming the key instead of yielding a value for a
     * missing UUID.
     */
    private static UUID uuid(CompoundTag parent, String key) { if (!parent.m_128403_(key)) throw new IllegalArgumentException("Missing tower UUID: " + key); return parent.m_128342_(key); }
    /**
     * All validation failures surface as IllegalArgumentException with the offending key in the
     * message.
     */
    private static void require(CompoundTag parent, String key, int type) { if (!parent.m_128425_(key, type)) throw new IllegalArgumentException("Missing or invalid tower field: " + key); }
}
