package net.dorvavan.ffbox.common.tower;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/// One latch per ffbox transition for up to four players. Each player gets a
/// token-guarded slot acknowledged first when painted and then on arrival;
/// moving is allowed after the hold time once every slot is painted, and the
/// whole latch expires 600 ticks after it started.
public final class TowerTransitionLatch {
    public static final int HOLD_TICKS = 60, TIMEOUT_TICKS = 600;

    public static final class Slot {
        /**
         * Each slot gets a fresh random token, so acknowledgements carrying another latch's token
         * fail.
         */
        public final UUID token = UUID.randomUUID();
        public boolean painted, moved, arrived;
    }

    private final Map<UUID, Slot> slots = new LinkedHashMap<>();
    private final long started;

    public TowerTransitionLatch(Collection<UUID> players, long tick) {
        if (players.isEmpty() || players.size() > 4) throw new IllegalArgumentException();
        players.forEach(id -> slots.put(id, new Slot()));
        started = tick;
    }

    public Slot slot(UUID player) { return slots.get(player); }

    public boolean acknowledge(UUID player, UUID token, int stage) {
        var slot = slots.get(player);
        if (slot == null || !slot.token.equals(token)) return false;
        // Stage 0 counts only before the move and stage 1 only after; repeats return true again,
        // and any other stage returns false.
        if (stage == 0 && !slot.moved) return slot.painted = true;
        if (stage == 1 && slot.moved) return slot.arrived = true;
        return false;
    }

    public boolean mayMove(long tick) {
        // A latch started at tick 100 can allow moving from tick 160. Removed players no longer
        // block, and an emptied latch passes.
        return tick - started >= HOLD_TICKS && slots.values().stream().allMatch(s -> s.painted);
    }

    public boolean expired(long tick) { return tick - started >= TIMEOUT_TICKS; }
    public void remove(UUID player) { slots.remove(player); }
}
