/*
 * Holds a tower arena's dimension id and interior box, and sorts a player's body box into one of
 * four results. The box and the bounds both check their inputs when built, so a bounds object
 * always has a valid dimension id and a non-empty, finite box. check tests in a fixed order:
 * whether the run is active for that player, then the dimension, then strict containment.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.UUID;

public record TowerArenaBounds(String dimension, Box interior) {
    public enum Result { INACTIVE, INSIDE, BOUNDARY, WRONG_DIMENSION }
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Each of the three axes must have min strictly below max, and NaN or infinite values are
         * rejected.
         */
        public Box {
            if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ) || !Double.isFinite(maxX)
                    || !Double.isFinite(maxY) || !Double.isFinite(maxZ) || minX >= maxX || minY >= maxY || minZ >= maxZ)
                throw new IllegalArgumentException("Invalid arena box");
        }
        /**
         * Every comparison is strict, so a body touching a wall counts as outside: interior minX 0
         * and body minX 0 fail the check.
         */
        boolean strictlyContains(Box body) {
            return body.minX > minX && body.minY > minY && body.minZ > minZ
                    && body.maxX < maxX && body.maxY < maxY && body.maxZ < maxZ;
        }
    }
    public TowerArenaBounds {
        if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") || interior == null)
            throw new IllegalArgumentException("Invalid arena bounds");
    }
    /**
     * A body that is active but not strictly inside, including one resting on the edge, yields
     * BOUNDARY.
     */
    public Result check(TowerRun run, UUID player, long expectedEpoch, String actualDimension, Box body) {
        // Membership is tested before run.member is called, and the phase test means neither
        // COMBAT nor WAVE_READY, because && binds tighter than ||.
        if (run.epoch() != expectedEpoch || !run.players().contains(player)
                || run.member(player).status() != TowerRun.Status.PLAYING
                || run.phase() != TowerRun.Phase.COMBAT && run.phase() != TowerRun.Phase.WAVE_READY) return Result.INACTIVE;
        if (!dimension.equals(actualDimension)) return Result.WRONG_DIMENSION;
        return interior.strictlyContains(body) ? Result.INSIDE : Result.BOUNDARY;
    }
}
