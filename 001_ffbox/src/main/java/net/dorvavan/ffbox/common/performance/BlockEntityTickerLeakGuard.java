/*
 * Prunes a server level's two block-entity ticker lists in place, removing every entry whose
 * m_142220_ check returns true, but only once a list reaches its size threshold. onLevelTick reads
 * both lists reflectively, prunes whichever list is large enough and passes the counts to
 * recordCleanup. recordCleanup folds them into per-dimension totals and peaks, and logs at most
 * one warning per minute for each dimension. The two Field handles are resolved once, when the
 * class loads, and all pruning depends on them.
 */
package net.dorvavan.ffbox.common.performance;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Removes block-entity tickers that report themselves removed once a server level's ticker queues grow large.
 *
 * <p>This guard relies on {@link TickingBlockEntity#m_142220_()}. The level's ticker lists are located
 * reflectively under either their runtime or their development field name; if neither is found the guard
 * stays disabled.</p>
 */
public final class BlockEntityTickerLeakGuard {
    public static final BlockEntityTickerLeakGuard INSTANCE = new BlockEntityTickerLeakGuard();

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A list is scanned only when it already holds at least this many entries. For example, 127
     * pending tickers are left alone, while 128 are scanned.
     */
    private static final int PENDING_BATCH_THRESHOLD = 128;
    /**
     * The active list is scanned only from 8192 entries up, so a list of 8191 is never touched.
     */
    private static final int ACTIVE_BATCH_THRESHOLD = 8192;
    /**
     * Sixty seconds, in System.nanoTime units.
     */
    private static final long REPORT_INTERVAL_NANOS = 60_000_000_000L;
    /**
     * Null when neither field name exists on Level, and onLevelTick then returns at once.
     */
    private static final Field ACTIVE_TICKERS = findLevelField("f_151512_", "blockEntityTickers");
    private static final Field PENDING_TICKERS = findLevelField("f_151503_", "pendingBlockEntityTickers");
    /**
     * Keyed by the dimension string, so each level keeps its own totals and its own report timer.
     */
    private final Map<String, CleanupStats> statsByLevel = new HashMap<>();

    private BlockEntityTickerLeakGuard() {
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the START phase is handled, so each level is scanned at most once per tick.
        if (event.phase != TickEvent.Phase.START) return;
        if (event.side.isClient() || !(event.level instanceof ServerLevel level)) return;
        if (ACTIVE_TICKERS == null || PENDING_TICKERS == null) return;

        try {
            List<TickingBlockEntity> active = readTickers(level, ACTIVE_TICKERS);
            List<TickingBlockEntity> pending = readTickers(level, PENDING_TICKERS);
            int activeBefore = active.size();
            int pendingBefore = pending.size();
            // A list below its threshold counts as zero removed and is not iterated.
            int activeRemoved = activeBefore >= ACTIVE_BATCH_THRESHOLD ? removeDead(active) : 0;
            int pendingRemoved = pendingBefore >= PENDING_BATCH_THRESHOLD ? removeDead(pending) : 0;

            // Ticks that remove nothing leave the stats untouched, so peaks record only list sizes
            // seen during a cleanup.
            if (activeRemoved > 0 || pendingRemoved > 0) {
                recordCleanup(level, activeBefore, pendingBefore, activeRemoved, pendingRemoved);
            }
        } catch (RuntimeException | ReflectiveOperationException exception) {
            LOGGER.error("[FFBOX_TICKER_GUARD] Unable to inspect block-entity ticker queues for {}",
                    level.m_46472_().m_135782_(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<TickingBlockEntity> readTickers(Level level, Field field) throws IllegalAccessException {
        // Returns the level's own list object, so removals made through it change the level's real
        // queue.
        return (List<TickingBlockEntity>) field.get(level);
    }

    private static int removeDead(List<TickingBlockEntity> tickers) {
        int before = tickers.size();
        tickers.removeIf(TickingBlockEntity::m_142220_);
        // The removed count is the size before the removal minus the size after it.
        return before - tickers.size();
    }

    private static Field findLevelField(String runtimeName, String developmentName) {
        // The runtime name is tried first, then the development name; the first match wins.
        for (String name : new String[]{runtimeName, developmentName}) {
            try {
                Field field = Level.class.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }

        LOGGER.error("[FFBOX_TICKER_GUARD] Could not find Level field {} or {}; guard disabled",
                runtimeName, developmentName);
        return null;
    }

    private void recordCleanup(
            ServerLevel level,
            int activeBefore,
            int pendingBefore,
            int activeRemoved,
            int pendingRemoved
    ) {
        String dimension = level.m_46472_().m_135782_().toString();
        long now = System.nanoTime();
        // A new entry is back-dated by one interval, so the first cleanup in a dimension is
        // reported at once.
        CleanupStats stats = statsByLevel.computeIfAbsent(dimension, ignored -> new CleanupStats(now));
        stats.activeRemoved += activeRemoved;
        stats.pendingRemoved += pendingRemoved;
        stats.peakActive = Math.max(stats.peakActive, activeBefore);
        stats.peakPending = Math.max(stats.peakPending, pendingBefore);

        // For example, when the last report came 59 seconds ago, the counts only accumulate; at 60
        // seconds they are logged and reset.
        if (now - stats.lastReportNanos >= REPORT_INTERVAL_NANOS) {
            LOGGER.warn(
                    "[FFBOX_TICKER_GUARD] level={} removedActive={} removedPending={} peakActive={} peakPending={}",
                    dimension,
                    stats.activeRemoved,
                    stats.pendingRemoved,
                    stats.peakActive,
                    stats.peakPending
            );
            // After a reset, each warning covers only the removals and peaks since the previous
            // warning.
            stats.reset(now);
        }
    }

    private static final class CleanupStats {
        private long lastReportNanos;
        private long activeRemoved;
        private long pendingRemoved;
        private int peakActive;
        private int peakPending;

        private CleanupStats(long now) {
            lastReportNanos = now - REPORT_INTERVAL_NANOS;
        }

        private void reset(long now) {
            lastReportNanos = now;
            activeRemoved = 0;
            pendingRemoved = 0;
            peakActive = 0;
            peakPending = 0;
        }
    }
}
