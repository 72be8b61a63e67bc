/*
 * Decides whether a block position can reach gas of a zone that lies under the open sky, by a
 * breadth-first search through passable and connected air cells. The Access interface separates
 * the search from the world: exposed supplies an implementation backed by a ServerLevel and adds
 * the budgets and caching. Each level has a cache holding per-tick work and results by zone and
 * position, and any of the subscribed block events clears it. The search is capped at 4096 cells
 * per call, and the work is capped at 8192 units per level per tick.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Checks whether air at a position is connected to gas under the open sky. */
@Mod.EventBusSubscriber(modid = "ffbox")
public final class PraetorAir {
    static final int MAX_CELLS = 4_096;
    static final int MAX_WORK_PER_TICK = 8_192;
    static final int MAX_CACHE = 32_768;
    /**
     * Lets search and validPath run on any grid and rules, not just a live level.
     */
    interface Access {
        boolean passable(BlockPos pos);
        boolean connected(BlockPos from, BlockPos to, Direction direction);
        boolean source(BlockPos pos);
    }
    /**
     * cells holds every position the search admitted. path runs from origin to source when open
     * and is empty otherwise.
     */
    record Result(boolean open, Set<BlockPos> cells, List<BlockPos> path) {
        Result(boolean open, Set<BlockPos> cells) { this(open, cells, List.of()); }
    }
    private record Key(UUID zone, BlockPos pos) {}
    private record Cached(boolean open, long expires, List<BlockPos> path) {}
    private static final class Cache {
        /**
         * Starts at Long.MIN_VALUE so the first call of any level resets work.
         */
        long tick = Long.MIN_VALUE;
        int work;
        final java.util.Map<Key, Cached> cells = new java.util.HashMap<>();
    }

    /**
     * Weak keys let unloaded levels be collected; the unload event also removes them directly.
     */
    private static final Map<ServerLevel, Cache> LEVELS = new WeakHashMap<>();

    private PraetorAir() {}

    /** Bounded breadth-first search from origin to the nearest source cell. */
    static Result search(BlockPos origin, int budget, Access access) {
        Set<BlockPos> seen = new HashSet<>();
        if (budget <= 0 || !access.passable(origin)) return new Result(false, seen);
        HashMap<BlockPos, BlockPos> parents = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin.m_7949_());
        seen.add(origin.m_7949_());
        while (!queue.isEmpty()) {
            BlockPos from = queue.removeFirst();
            // Sources are tested when taken from the queue, so the path returned is one with the
            // fewest steps.
            if (access.source(from)) {
                ArrayList<BlockPos> path = new ArrayList<>();
                // Follows the parent links back to origin and then reverses them, so the path
                // starts at origin.
                for (BlockPos p = from; p != null; p = parents.get(p)) path.add(p);
                Collections.reverse(path);
                return new Result(true, seen, List.copyOf(path));
            }
            for (Direction direction : Direction.values()) {
                BlockPos to = from.m_121945_(direction);
                if (seen.contains(to) || !access.passable(to)
                        || !access.connected(from, to, direction)) continue;
                // The budget counts admitted cells, origin included. With budget 1 the first
                // admissible neighbour ends the search as closed, even if a source lies just
                // beyond it.
                if (seen.size() >= budget) return new Result(false, seen);
                seen.add(to);
                parents.put(to, from);
                queue.addLast(to);
            }
        }
        return new Result(false, seen);
    }

    /** Closed doors, trapdoors and fence gates block the air. */
    static boolean closure(BlockState state) {
        // Blocks without the f_61446_ property never count as closures; only those whose value is
        // false do.
        return (state.m_60734_() instanceof DoorBlock || state.m_60734_() instanceof TrapDoorBlock
                || state.m_60734_() instanceof FenceGateBlock)
                && state.m_61138_(BlockStateProperties.f_61446_)
                && !state.m_61143_(BlockStateProperties.f_61446_);
    }

    static boolean validPath(List<BlockPos> path, Access access) {
        if (path.isEmpty()) return false;
        for (int i = 0; i < path.size(); i++) {
            BlockPos p = path.get(i);
            if (!access.passable(p)) return false;
            if (i > 0) {
                BlockPos previous = path.get(i - 1);
                // m_122378_ returns null for non-adjacent steps, which makes the path invalid.
                Direction d = Direction.m_122378_(p.m_123341_() - previous.m_123341_(),
                        p.m_123342_() - previous.m_123342_(), p.m_123343_() - previous.m_123343_());
                if (d == null || !access.connected(previous, p, d)) return false;
            }
        }
        // The path also has to end at a cell that is still a source.
        return access.source(path.get(path.size() - 1));
    }

    /**
     * Whether the air at origin connects to an open-sky cell holding gas of the zone. The search
     * is limited per call and per tick; results are cached for 10 ticks or until a block change
     * clears the level's cache.
     */
    public static boolean exposed(ServerLevel level, PraetorGas.Zone zone, BlockPos origin, long now) {
        Access access = new Access() {
            @Override public boolean passable(BlockPos p) {
                // Positions failing m_151570_ or m_46805_ are never entered.
                if (level.m_151570_(p) || !level.m_46805_(p)) return false;
                BlockState state = level.m_8055_(p);
                return state.m_60819_().m_76178_() && !closure(state)
                        && !Block.m_49916_(
                        state.m_60812_(level, p));
            }
            @Override public boolean connected(BlockPos a, BlockPos b, Direction d) {
                return !Shapes.m_83152_(level.m_8055_(a).m_60812_(level, a),
                        level.m_8055_(b).m_60812_(level, b), d);
            }
            @Override public boolean source(BlockPos p) {
                // A source must be at or above the MOTION_BLOCKING_NO_LEAVES height at its column
                // and hold concentration above 0.005.
                return p.m_123342_() >= level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        p.m_123341_(), p.m_123343_())
                        && PraetorGas.concentration(zone, Vec3.m_82512_(p), now) > 0.005;
            }
        };
        // Both quick answers cost no tick work and never touch the cache.
        if (!access.passable(origin)) return false;
        if (access.source(origin)) return true;
        Cache cache = LEVELS.computeIfAbsent(level, ignored -> new Cache());
        long tick = level.m_46467_();
        if (cache.tick != tick) { cache.tick = tick; cache.work = 0; }
        Cached old = cache.cells.get(new Key(zone.id, origin));
        // A cached closed result costs nothing. Rechecking a cached open path costs its length and
        // is refused, as not exposed, when the tick budget would be exceeded.
        if (old != null && old.expires > tick) {
            if (!old.open) return false;
            if (cache.work + old.path.size() > MAX_WORK_PER_TICK) return false;
            cache.work += old.path.size();
            if (validPath(old.path, access)) return true;
            // A path broken by world changes is dropped and a fresh search runs.
            cache.cells.remove(new Key(zone.id, origin));
        }
        // For example, with 6000 work already spent this tick, the search gets min(4096, 2192) =
        // 2192 cells.
        int remaining = Math.min(MAX_CELLS, MAX_WORK_PER_TICK - cache.work);
        if (remaining <= 0) return false;
        Result result = search(origin, remaining, access);
        cache.work += result.cells.size();
        // The whole cache is cleared rather than trimmed when this result would push it past 32768
        // entries.
        if (cache.cells.size() + result.cells.size() > MAX_CACHE) cache.cells.clear();
        Cached value = new Cached(result.open, tick + 10L, result.path);
        // An open result is cached only at origin. A closed one is stored for every visited cell,
        // searches cut short by the budget included, so those cells read as closed for 10 ticks.
        if (result.open) cache.cells.put(new Key(zone.id, origin.m_7949_()), value);
        else for (BlockPos p : result.cells) cache.cells.put(new Key(zone.id, p), value);
        return result.open;
    }

    public static double concentration(ServerLevel level, PraetorGas.Zone zone, Vec3 at, long now) {
        double amount = PraetorGas.concentration(zone, at, now);
        // The cheap concentration test runs first, so the search happens only where there is gas.
        return amount > 0.005 && exposed(level, zone, BlockPos.m_274446_(at), now) ? amount : 0.0;
    }

    /**
     * Clears results for every zone, but leaves the tick and work counters as they are.
     */
    private static void invalidate(Object level) {
        if (level instanceof ServerLevel l) {
            Cache cache = LEVELS.get(l);
            if (cache != null) cache.cells.clear();
        }
    }

    @SubscribeEvent public static void neighbor(BlockEvent.NeighborNotifyEvent e) { invalidate(e.getLevel()); }
    @SubscribeEvent public static void place(BlockEvent.EntityPlaceEvent e) { invalidate(e.getLevel()); }
    @SubscribeEvent public static void broken(BlockEvent.BreakEvent e) { invalidate(e.getLevel()); }
    @SubscribeEvent public static void interact(PlayerInteractEvent.RightClickBlock e) { invalidate(e.getLevel()); }
    @SubscribeEvent public static void unload(LevelEvent.Unload e) { LEVELS.remove(e.getLevel()); }
}
