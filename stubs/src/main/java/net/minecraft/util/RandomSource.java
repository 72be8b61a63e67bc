// Stand-in for Minecraft's RandomSource (not the real interface): a source of random numbers (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    protected RandomSource(Random random) {
        this.random = random;
    }

    /** create: a newly seeded source */
    public static RandomSource m_216327_() { return new RandomSource(new Random()); }

    /** create (plain name, as some files call it) */
    public static RandomSource create() { return m_216327_(); }

    /** nextDouble, in [0, 1) */
    public double m_188500_() { return random.nextDouble(); }
}
