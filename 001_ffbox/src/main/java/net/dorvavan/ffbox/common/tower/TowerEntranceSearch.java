/*
 * Holds the fixed geometry and ranking rules of the entrance search. These are the candidate
 * offsets on a 96-block grid within a 1920-block circle, nearest first, and the probe columns
 * TowerEntrance reads before its full sweep. They also include the order in which surveyed sites
 * are compared.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TowerEntranceSearch {
    static final int STEP = 96;
    static final int RADIUS = 1920;
    static final int SHORTLIST_SIZE = 8;

    /**
     * A batch is ready once eight sites are shortlisted or every candidate has been surveyed.
     */
    static boolean batchReady(int shortlisted, int surveyed) {
        return shortlisted >= SHORTLIST_SIZE || surveyed >= CANDIDATES.size();
    }

    record Offset(int x, int z) {
        int distanceSquared() { return x * x + z * z; }
    }

    record Site(int candidate, int minimum, int maximum) {
        int relief() { return maximum - minimum; }
    }

    /**
     * Flattest site first, then the lower top, then the earlier candidate, so ties resolve the
     * same way every time.
     */
    static final Comparator<Site> SITE_ORDER =
            Comparator.comparingInt(Site::relief)
                    .thenComparingInt(Site::maximum)
                    .thenComparingInt(Site::candidate);
    static final List<Offset> CANDIDATES = candidates();
    static final List<Offset> PROBES = probes();

    private TowerEntranceSearch() {
    }

    static boolean dryBaseSurface(int height, int seaLevel) {
        return height > seaLevel;
    }

    /**
     * The long cast keeps the difference from wrapping for extreme int inputs.
     */
    static boolean acceptableRelief(int minimum, int maximum, int limit) {
        return (long) maximum - minimum <= limit;
    }

    private static List<Offset> probes() {
        // The centre and four corners come first; the 5 by 5 grid at steps of 20 and 24 then adds
        // its other 20 points, for 25 offsets in all.
        List<Offset> offsets = new ArrayList<>(List.of(
                new Offset(40, 48),
                new Offset(0, 0), new Offset(80, 0),
                new Offset(0, 96), new Offset(80, 96)));
        for (int z = 0; z <= 96; z += 24)
            for (int x = 0; x <= 80; x += 20) {
                Offset offset = new Offset(x, z);
                if (!offsets.contains(offset)) offsets.add(offset);
            }
        return List.copyOf(offsets);
    }

    static boolean blocksSurface(int blockX, int blockY, int blockZ,
            int x, int surfaceY, int z) {
        return blockX == x && blockZ == z && blockY >= surfaceY - 1;
    }

    private static List<Offset> candidates() {
        List<Offset> offsets = new ArrayList<>();
        // Takes 41 values per axis from -1920 to 1920, keeps only those within the circle, and
        // sorts them by distance, then z, then x.
        for (int x = -RADIUS; x <= RADIUS; x += STEP)
            for (int z = -RADIUS; z <= RADIUS; z += STEP) {
                Offset offset = new Offset(x, z);
                if (offset.distanceSquared() <= RADIUS * RADIUS) offsets.add(offset);
            }
        offsets.sort(Comparator.comparingInt(Offset::distanceSquared)
                .thenComparingInt(Offset::z)
                .thenComparingInt(Offset::x));
        return List.copyOf(offsets);
    }
}
