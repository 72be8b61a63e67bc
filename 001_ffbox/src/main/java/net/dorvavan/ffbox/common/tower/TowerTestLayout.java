/*
 * Lays out a fixed grid in the ffbox:tower_test dimension: 4 sites, each with 62 rooms. Sites are
 * 16384 blocks apart along x, and rooms are 128 blocks apart along z starting at 8192, with every
 * room at y 48. Room 0 is the exterior, room 1 the approach, rooms 2–51 are floors 1–50 and rooms
 * 52–61 are rest rooms. Spawn points and boxes are given in room-local offsets added to the room
 * origin. load turns a room's structure template into absolute block placements.
 */
package net.dorvavan.ffbox.common.tower;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TowerTestLayout {
    /**
     * The nested holder creates the dimension key the first time dimension() is called, through
     * Java's class initialization.
     */
    private static final class DimensionKey { static final ResourceKey<Level> VALUE = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("ffbox", "tower_test")); }

    static ResourceKey<Level> dimension() { return DimensionKey.VALUE; }
    static final String[] NAMES = {"exterior", "approach", "floor_1", "floor_2", "floor_3", "floor_4", "floor_5", "safe_room"};
    static final int ROOM_COUNT = 62;

    record Placed(BlockPos pos, BlockState state, CompoundTag nbt) {}

    private TowerTestLayout() {}
    /**
     * Site 1, room 3 gives (16384, 48, 8576). Out-of-range sites or rooms throw.
     */
    static BlockPos origin(int site, int room) { if (site < 0 || site >= 4 || room < 0 || room >= 62) throw new IllegalArgumentException(); return new BlockPos(site * 16384, 48, 8192 + room * 128); }
    /**
     * Floor 1 maps to room 2 and floor 50 to room 51.
     */
    static int floorRoom(int floor) { if (floor < 1 || floor > 50) throw new IllegalArgumentException(); return floor + 1; }
    // Rest rooms follow the floor rooms, one after every fifth floor.
    static int restRoom(int floor) { if (floor < 5 || floor > 50 || floor % 5 != 0) throw new IllegalArgumentException(); return 51 + floor / 5; }
    /**
     * Only the lower bound is checked; callers reach here with rooms already limited by origin or
     * the floor mappings.
     */
    static boolean rest(int room) { return room >= 52; }
    /**
     * Floor rooms cycle through five templates. Room 7 (floor 6) gives (5 % 5) + 1 = floor_1.
     */
    static String template(int room) { return room == 0 ? "exterior" : room == 1 ? "approach" : rest(room) ? "safe_room" : "floor_" + (((room - 2) % 5) + 1); }
    static int width(int room) { return room == 0 ? 81 : room == 1 ? 65 : rest(room) ? 30 : 49; }
    static int depth(int room) { return room == 0 ? 97 : room == 1 ? 113 : rest(room) ? 20 : 49; }
    /**
     * The local spawn offset is added to the room origin, so each room type has one spawn point
     * that is the same across all sites.
     */
    static Vec3 spawn(int site, int room) { BlockPos o = origin(site, room); Vec3 local = room == 0 ? new Vec3(40.5D, 6, 12.5D) : room == 1 ? new Vec3(32.5D, 10, 6.5D) : rest(room) ? new Vec3(15.5D, 6, 10.5D) : new Vec3(24.5D, 13, 19.5D); return local.m_82520_(o.m_123341_(), o.m_123342_(), o.m_123343_()); }
    /**
     * The box is given in room-local coordinates and then shifted by the room's origin.
     */
    static AABB box(int site, int room, double x0, double y0, double z0, double x1, double y1, double z1) { BlockPos o = origin(site, room); return new AABB(x0, y0, z0, x1, y1, z1).m_82338_(o); }
    /**
     * The gathering area always lies in site 0's exterior, whatever site a run uses.
     */
    static AABB gathering() { return box(0, 0, 20, 6, 9, 53, 13, 18); }
    static AABB door(int site) { return box(site, 1, 29, 12, 96, 36, 20, 100); }
    /**
     * Both rest-room boxes go through restRoom, so a floor that is not a multiple of 5 throws.
     */
    static AABB exit(int site, int floor) { return box(site, restRoom(floor), 12, 2, 1, 19, 7, 4); }
    static AABB continuation(int site, int floor) { return box(site, restRoom(floor), 23, 6, 16, 28, 13, 19); }
    /**
     * Uses room floor + 1, the same room floorRoom gives, and insets the arena 3 blocks from the
     * 49-block sides: local x and z 3–46, and y 7–34.
     */
    static TowerArenaBounds boundary(int site, int floor) { BlockPos o = origin(site, floor + 1); return new TowerArenaBounds(dimension().m_135782_().toString(), new TowerArenaBounds.Box(o.m_123341_() + 3, o.m_123342_() + 7, o.m_123343_() + 3, o.m_123341_() + 46, o.m_123342_() + 34, o.m_123343_() + 46)); }

    static List<Placed> load(ServerLevel level, int site, int room) throws IOException { return load(level, origin(site, room), room); }
    static List<Placed> load(ServerLevel level, BlockPos origin, int room) throws IOException {
        ResourceLocation id = new ResourceLocation("ffbox", "structures/frontier_tower_" + template(room) + ".nbt"); CompoundTag tag;
        // The template is read from the server's resources as an NBT stream, and the stream is
        // closed even if reading fails.
        try (InputStream stream = level.m_7654_().m_177941_().m_215595_(id)) { tag = NbtIo.m_128939_(stream); }
        // A template that contains entities is rejected outright rather than having its entities
        // silently ignored.
        if (!tag.m_128437_("entities", 10).isEmpty()) throw new IOException("Tower templates must not spawn entities");
        ListTag paletteTags = tag.m_128437_("palette", 10); List<BlockState> palette = new ArrayList<>();
        // Every palette block must be registered, otherwise the whole load fails with the missing
        // block's ID.
        for (int i = 0; i < paletteTags.size(); i++) { CompoundTag value = paletteTags.m_128728_(i); ResourceLocation block = new ResourceLocation(value.m_128461_("Name")); if (!level.m_9598_().m_175515_(Registries.f_256747_).m_7804_(block)) throw new IOException("Missing tower material: " + block); palette.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), value)); }
        // A template over 150,000 blocks is rejected before any placement is built.
        ListTag blockTags = tag.m_128437_("blocks", 10); if (blockTags.size() > 150_000) throw new IOException("Tower template exceeds placement budget"); List<Placed> placed = new ArrayList<>();
        // Template positions are offsets from the origin. A state index outside the palette makes
        // List.get throw.
        for (int i = 0; i < blockTags.size(); i++) { CompoundTag value = blockTags.m_128728_(i); ListTag pos = value.m_128437_("pos", 3); placed.add(new Placed(origin.m_7918_(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), palette.get(value.m_128451_("state")), value.m_128441_("nbt") ? value.m_128469_("nbt").m_6426_() : null)); }
        // Sorting by chunk x, then chunk z, then y groups placements by chunk and orders each
        // chunk from the bottom up.
        placed.sort(Comparator.comparingInt((Placed value) -> value.pos().m_123341_() >> 4).thenComparingInt(value -> value.pos().m_123343_() >> 4).thenComparingInt(value -> value.pos().m_123342_())); return placed;
    }
}
