package net.jaltator.wood.tree;

/** Tunable knobs for felling: axe hits, the fall, the crown, regrowth and branches. */
public final class CutParams {

    private CutParams() {}

    /** Hits for the smallest trunk. */
    public static float chopsBase = 2.0f;
    /** Hits added per square root of the logs above the cut. */
    public static float chopsPerSqrt = 1.5f;
    public static int chopsMax = 40;
    /** Trunks above this many logs can't be felled by axe; 0 means no limit. */
    public static int giantLimit = 0;
    /** Ticks between two axe hits, also the hold-click pace. */
    public static int chopCooldown = 6;
    /** Fraction of the trunk width bitten by the last hit. */
    public static float notchDepth = 0.5f;
    /** Axe durability spent per hit. */
    public static int axeDamage = 1;

    /** Fall time of an 8-block tree (ticks); other heights scale with the square root. */
    public static int fallTicks = 30;
    /** Steepest ground slope a lying trunk follows. */
    public static float fallSlopeMax = 0.5f;
    /** Unsupported blocks before a lying trunk snaps. */
    public static int fallSpanMax = 6;
    /** Ticks before the leaves of a fallen tree start dropping; 0 never. */
    public static int crownWither = 200;
    /** Ticks over which those leaves drop, tips first. */
    public static int crownWitherSpread = 60;

    /** Ticks before a stump left in the ground grows back; 0 never. */
    public static int regrowTicks = 24000;

    /** Bare-hand hits per branch log. */
    public static float branchHitScale = 0.3f;
    public static int branchHitMax = 4;
    /** Ticks between two bare-hand hits on a branch. */
    public static int branchCooldown = 5;
    /** Logs a thick branch yields per log of size. */
    public static float branchYieldLog = 0.25f;
    /** Sticks a thin branch yields per log of size. */
    public static float branchYieldStick = 0.5f;
    public static int branchYieldMax = 4;
    /** Size (logs) from which a branch yields logs rather than sticks. */
    public static int branchThickSize = 6;
}
