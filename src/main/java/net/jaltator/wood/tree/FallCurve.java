package net.jaltator.wood.tree;

/** The tilt of a felled tree over its fall: slow to leave the vertical, fastest as it lands. */
public final class FallCurve {

    private FallCurve() {}

    /**
     * Tilt in radians at progress {@code p} (0 = standing, 1 = lying at π/2), an ease-in like a
     * body toppling under gravity. Progress outside [0, 1] is clamped.
     */
    public static double angle(float p) {
        float t = TreeScanUtil.clamp01(p);
        // Example: halfway through the fall the tree has tilted a quarter of the way, 22.5°.
        return Math.PI / 2 * t * t;
    }
}
