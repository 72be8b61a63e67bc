/*
 * Lists every chunk under a rectangular block footprint for tower allocation and sorts each into
 * unclaimed or already held by the tower owner. Any chunk held by a different owner aborts the
 * whole plan with an exception, so the caller never gets a partial plan. The lookup function
 * supplies the current owner of each chunk, where null means unclaimed.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/** Exact chunk preflight for tower allocation. */
public final class TowerClaimPlan {
    public record Chunk(String dimension, int x, int z) {}
    /**
     * Owners are equal only when both the player and subConfig match, and that equality decides
     * whether a chunk counts as already owned.
     */
    public record Owner(UUID player, int subConfig) { public Owner { Objects.requireNonNull(player); } }
    public record Plan(List<Chunk> missing, List<Chunk> alreadyOwned) {
        public Plan { missing = List.copyOf(missing); alreadyOwned = List.copyOf(alreadyOwned); }
    }

    private TowerClaimPlan() {}

    public static Plan inspect(String dimension, int minX, int minZ, int maxX, int maxZ,
                               Owner towerOwner, Function<Chunk, Owner> lookup) {
        Objects.requireNonNull(towerOwner); Objects.requireNonNull(lookup);
        if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                || minX > maxX || minZ > maxZ) throw new IllegalArgumentException("Invalid tower footprint");
        // floorDiv rounds negative block coordinates down: block -1 falls in chunk -1 and block 15
        // in chunk 0, so the span from -1 to 15 covers two columns.
        int left = Math.floorDiv(minX, 16), right = Math.floorDiv(maxX, 16);
        int top = Math.floorDiv(minZ, 16), bottom = Math.floorDiv(maxZ, 16);
        // The subtraction is done in long so that extreme int bounds cannot overflow before the
        // 1024-chunk cap is applied.
        long columns = (long) right - left + 1L, rows = (long) bottom - top + 1L;
        if (columns * rows > 1024L) throw new IllegalArgumentException("Tower footprint exceeds preflight budget");
        List<Chunk> missing = new ArrayList<>(), owned = new ArrayList<>();
        // Chunks are visited column by column, which sets the order of both result lists.
        for (int x = left; x <= right; x++) for (int z = top; z <= bottom; z++) {
            Chunk chunk = new Chunk(dimension, x, z);
            Owner current = lookup.apply(chunk);
            if (current == null) missing.add(chunk);
            else if (current.equals(towerOwner)) owned.add(chunk);
            else throw new IllegalStateException("Claim conflict at " + dimension + " " + x + " " + z);
        }
        return new Plan(missing, owned);
    }
}
