package net.jaltator.wood.tree;

/**
 * Tunable parameters for trunk and branch widths, read by every shape that is built.
 */
public final class WoodShapeParams {
    private WoodShapeParams() {}

    /** The halfwidth a branch narrows to at its tip. */
    public static float branchTip = 0.07f;

    /**
     * Exponent applied to the carried fraction {@code carried / carriedTotal}; lower values keep
     * branches thicker further out.
     */
    public static float carryExponent = 0.75f;

    /**
     * A branch's halfwidth at a joint that carries {@code carried} out of {@code carriedTotal}:
     * interpolates from {@link #branchTip} to {@code baseHalf} by
     * {@code (carried / carriedTotal) ^ carryExponent}, clamped to {@code [0, 1]}.
     */
    public static float widthFor(float baseHalf, int carried, int carriedTotal) {
        // Both counts are floored at 1, so zero or negative input never divides by 0. Example: 4
        // of 16 gives 0.25^0.75 ≈ 0.354; with baseHalf 0.5 that is 0.07 + 0.43 * 0.354 ≈ 0.222.
        float r = (float) Math.pow(Math.max(1, carried) / (double) Math.max(1, carriedTotal), carryExponent);
        // carried above carriedTotal gives r > 1; the clamp keeps the width at most baseHalf.
        return branchTip + (baseHalf - branchTip) * clamp01(r);
    }

    /**
     * The trunk analogue of {@link #widthFor}: interpolates from a tip width to {@code half} by the
     * same power, with the tip being {@link #branchTip} scaled by {@code half / 0.5} (half at least
     * 0.05).
     */
    public static float widthForTrunk(float half, int carried, int carriedTotal) {
        // half 0.25 gives a tip of 0.035; any half below 0.05 uses 0.05, giving a tip of 0.007.
        float tip = branchTip * (Math.max(0.05f, half) / 0.5f);
        float r = (float) Math.pow(Math.max(1, carried) / (double) Math.max(1, carriedTotal), carryExponent);
        return tip + (half - tip) * clamp01(r);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
