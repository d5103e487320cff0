package net.jaltator.wood.tree;

/** Shared helpers of the scan and shape passes: the 26-neighbourhood and seeded random draws. */
final class TreeScanUtil {

    private TreeScanUtil() {}

    /** The 26 neighbour offsets {dx, dy, dz}. */
    static final int[][] OFF26 = new int[26][];
    /** Step length of each {@link #OFF26} entry: 1, √2 or √3. */
    static final double[] DIST26 = new double[26];

    static {
        int i = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    OFF26[i] = new int[]{dx, dy, dz};
                    DIST26[i++] = Math.sqrt(dx * dx + dy * dy + dz * dz);
                }
    }

    static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * A value in [0, 1), stable for the same seed and salts, reshuffled when
     * {@link ProcParams#visualSeed} changes.
     */
    static float rand01(long seed, int a, int b) {
        long h = (seed + ProcParams.visualSeed * 7146057691288625177L) * -7046029254386353131L
                + a * -4417276706812531889L + b * 1609587929392839161L;
        h ^= h >>> 30; h *= -4658895280553007687L; h ^= h >>> 27;
        h *= -7723592293110705685L; h ^= h >>> 31;
        // The top 24 bits fit a float exactly, so the result never reaches 1.
        return (int) (h >>> 40) * (1f / (1 << 24));
    }

    /** An int in [min, max], both included; the bounds are swapped when min is above max. */
    static int randInt(long seed, int a, int b, int min, int max) {
        int lo = Math.min(min, max), hi = Math.max(min, max);
        // Example: 2..4 draws one of three values; the floor never reaches hi + 1 since rand01 < 1.
        return lo + (int) (rand01(seed, a, b) * (hi - lo + 1));
    }

    /** A float between min and max; min above max draws between them all the same. */
    static float range(long seed, int a, int b, float min, float max) {
        return min + (max - min) * rand01(seed, a, b);
    }

    /** The angle brought into (-π, π]. */
    static float wrapAngle(float a) {
        float twoPi = (float) (2 * Math.PI);
        a = (float) Math.IEEEremainder(a, twoPi);
        // IEEEremainder gives [-π, π]; -π goes to π so the range is half-open.
        return a <= (float) -Math.PI ? a + twoPi : a;
    }
}
