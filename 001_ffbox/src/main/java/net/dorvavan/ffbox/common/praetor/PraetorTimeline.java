/*
 * Fixed script for a PRAETOR engagement, with all times in milliseconds of elapsed mission time
 * and 0 meaning arrival. phase maps a time to a stage, the shot table drives battleCharge and
 * battleHeat, and the sound table is built from those same shots. SHOTS must therefore stay
 * declared before SOUNDS, or sounds() would read null during class initialisation.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;

public final class PraetorTimeline {
    public enum Phase {
        PRELUDE, ARRIVAL, ENGAGEMENT, PULSE_CHARGE, EMP,
        WITHDRAWAL, RECOVERY, ORBIT
    }

    /**
     * EMP_HIT zeroes battleCharge and starts the window in which PraetorSnapshot reports weapons
     * offline, and RECOVERED ends that window and caps a snapshot's elapsed.
     */
    public static final long EMP = 45_000L;
    public static final long EMP_HIT = 48_000L;
    public static final long WARP = 55_000L;
    public static final long SCRIPT_END = 65_000L;
    public static final long RECOVERED = 108_000L;

    public static final long[] DIALOGUE = {
            0L, 8_000L, 18_000L, 32_000L, 45_000L, 55_000L, 62_000L
    };

    public record Shot(long launch, long flight, int hardpoint, boolean missile) {
        public long impact() {
            return launch + flight;
        }
    }

    public record SoundCue(long at, String sound, float volume, float pitch) {
    }

    public static final List<Shot> SHOTS = shots();
    public static final List<SoundCue> SOUNDS = sounds();

    private PraetorTimeline() {
    }

    public static Phase phase(double t) {
        if (t < 0.0D) return Phase.PRELUDE;
        if (t < 8_000.0D) return Phase.ARRIVAL;
        if (t < 40_000.0D) return Phase.ENGAGEMENT;
        if (t < EMP) return Phase.PULSE_CHARGE;
        if (t < EMP_HIT) return Phase.EMP;
        if (t < 60_000.0D) return Phase.WITHDRAWAL;
        if (t < RECOVERED) return Phase.RECOVERY;
        return Phase.ORBIT;
    }

    /**
     * Shrinks the citadel from full size to nothing in the moments leading up
     * to the warp.
     */
    public static double citadelScale(double t) {
        // The shrink window runs from 54,400 ms to WARP, which is the last 600 ms before it.
        return 1.0D - CitadelTimeline.smooth(
                54_400.0D,
                WARP, t);
    }

    public static float battleCharge(double t) {
        if (t >= EMP_HIT) return 0f;
        float value = 100f;
        for (Shot shot : SHOTS) {
            // Each launched cannon shot costs 10 and each missile 3. At 44,400 ms, four cannons
            // and all twelve missiles give 100 - 40 - 36 = 24, and the fifth cannon at 46,500
            // leaves 14.
            if (t >= shot.launch) value -= shot.missile ? 3f : 10f;
        }
        return Math.max(0f, value);
    }

    public static float battleHeat(double t) {
        double value = 0.0D;
        for (Shot shot : SHOTS) {
            if (t >= shot.launch) {
                // Each launched shot adds 17 for a cannon or 6 for a missile, decaying with an
                // 18,000 ms time constant. The 12,000 ms cannon shot alone is worth 17 at launch
                // and about 6.25 at 30,000 ms. Unlike charge, heat is not zeroed at EMP_HIT.
                value += (shot.missile ? 6 : 17)
                        * Math.exp(-(t - shot.launch) / 18_000.0D);
            }
        }
        return (float) Math.min(100.0D, value);
    }

    private static List<Shot> shots() {
        ArrayList<Shot> shots = new ArrayList<>();
        long[] cannon = {12_000L, 20_000L, 28_000L, 37_000L, 46_500L};
        for (int i = 0; i < cannon.length; i++) {
            shots.add(new Shot(cannon[i], 1_600L, i & 1, false));
        }
        for (int salvo = 0; salvo < 2; salvo++) {
            for (int i = 0; i < 6; i++) {
                // Two salvos of six missiles start at 17,000 and 43,000 ms, spaced 280 ms apart.
                // Their flights are 4,200, 4,450 or 4,700 ms and their hardpoints run 2, 3, 4, 5,
                // 2, 3, while the cannons alternate between hardpoints 0 and 1.
                shots.add(new Shot(17_000L + salvo * 26_000L + i * 280L,
                        4_200L + (i % 3) * 250L, 2 + (i & 3), true));
            }
        }
        shots.sort(Comparator.comparingLong(Shot::launch));
        return List.copyOf(shots);
    }

    private static List<SoundCue> sounds() {
        ArrayList<SoundCue> cues = new ArrayList<>();
        cues.add(new SoundCue(500L, "minecraft:block.beacon.activate", 0.65f, 0.60f));
        for (Shot shot : SHOTS) {
            if (!shot.missile) {
                cues.add(new SoundCue(shot.launch, "crusty_chunks:cannonfar", 0.72f, 0.80f));
                cues.add(new SoundCue(shot.impact(), "crusty_chunks:huge_explosion_distant",
                        0.75f, 0.80f));
            }
        }
        // These start times repeat the missile salvo starts from shots() by hand, so changing one
        // without the other puts the cues out of step with the shots.
        for (long start : new long[]{17_000L, 43_000L}) {
            cues.add(new SoundCue(start, "crusty_chunks:rocket_launch", 0.60f, 0.80f));
            cues.add(new SoundCue(start + 4_400L,
                    "crusty_chunks:medium_small_explosion_distant", 0.65f, 1.00f));
        }
        cues.add(new SoundCue(40_000L, "draconicevolution:charge", 0.60f, 0.80f));
        cues.add(new SoundCue(EMP, "draconicevolution:discharge", 0.80f, 0.65f));
        cues.add(new SoundCue(EMP_HIT, "minecraft:block.beacon.deactivate", 0.70f, 0.60f));
        cues.add(new SoundCue(WARP, "minecraft:entity.enderman.teleport", 0.85f, 0.50f));
        cues.sort(Comparator.comparingLong(SoundCue::at));
        return List.copyOf(cues);
    }
}
