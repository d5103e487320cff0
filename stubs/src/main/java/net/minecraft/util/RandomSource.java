// Stand-in for Minecraft's RandomSource: only what the mod calls, plain host behaviour.
package net.minecraft.util;

import java.util.Random;

/** A seeded random number generator. */
public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }
    static RandomSource create(long seed) { return new Seeded(new Random(seed)); }

    float nextFloat();
    double nextDouble();

    record Seeded(Random random) implements RandomSource {
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
