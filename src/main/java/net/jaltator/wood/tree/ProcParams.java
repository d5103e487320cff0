package net.jaltator.wood.tree;

/**
 * Tunable knobs for the procedural detail: the visual seed, roots off the stump and burls on the
 * trunk. Each Min/Max pair is drawn per root or burl; min may end up above max.
 */
public final class ProcParams {

    private ProcParams() {}

    /** Reshuffles every random draw (branches, roots, foliage, waviness) on the same trees. */
    public static int visualSeed = 0;

    // --- Roots ---
    public static boolean rootsEnabled = true;
    /** Branching levels; 1 is main roots only. */
    public static int rootTiers = 2;
    /** Shaft run below the stump (blocks). */
    public static int stumpExtendMin = 0;
    public static int stumpExtendMax = 1;
    /** Rotation of the whole root system (degrees). */
    public static float rootRotation = 0.0f;
    /** Length of one root segment (blocks); shorter is a finer curve. */
    public static float rootSegLen = 0.5f;
    /** Length and thickness kept per level. */
    public static float rootLenFalloff = 0.6f;
    public static float rootThickFalloff = 0.6f;
    /** Trunk height that gets the full root system; 0 or less ignores the size. */
    public static float rootSizeRef = 12.0f;
    /** How fast a root in the air falls. */
    public static float rootGravity = 0.3f;
    /** First segments that splay freely before gravity acts. */
    public static int rootFreeSegments = 2;
    /** How far a root looks for a surface to follow (blocks). */
    public static int rootAttachRadius = 2;
    /** Chance that a root near a surface follows it rather than falling. */
    public static float rootAttachChance = 0.5f;
    /** Main roots, before the size scale. */
    public static int mainCountMin = 4;
    public static int mainCountMax = 6;
    /** Rootlets per root. */
    public static int childCountMin = 1;
    public static int childCountMax = 2;
    /** Root length (blocks). */
    public static float lenMin = 1.5f;
    public static float lenMax = 3.0f;
    /** Root thickness (x the base half-width). */
    public static float thickMin = 0.4f;
    public static float thickMax = 0.7f;
    /** Starting dip; 0 splays flat, then curves. */
    public static float diveMin = 0.1f;
    public static float diveMax = 0.3f;
    /** Size lost from base to tip. */
    public static float taperMin = 0.5f;
    public static float taperMax = 0.8f;
    /** Random winding. */
    public static float noiseMin = 0.2f;
    public static float noiseMax = 0.5f;
    /** Angle of a rootlet off its root (degrees). */
    public static float branchAngleMin = 25.0f;
    public static float branchAngleMax = 50.0f;

    // --- Burls (branch stubs on the trunk) ---
    public static boolean protEnabled = true;
    /** Chance per bare trunk level. */
    public static float protDensity = 0.3f;
    /** No burl below this height above the lowest arm (blocks). */
    public static int protMinHeight = 2;
    /** Minimum distance to a real branch (blocks). */
    public static int protGapFromBranch = 1;
    /** Burls per level. */
    public static int protCountMin = 1;
    public static int protCountMax = 2;
    /** Length beyond the bark (blocks). */
    public static float protLenMin = 0.3f;
    public static float protLenMax = 0.8f;
    /** Thickness (x the local trunk width). */
    public static float protThickMin = 0.2f;
    public static float protThickMax = 0.4f;
    /** Tilt (degrees, negative down). */
    public static float protPitchMin = -10.0f;
    public static float protPitchMax = 30.0f;
    public static float protNoiseMin = 0.1f;
    public static float protNoiseMax = 0.4f;
    /** Narrowing toward the broken tip. */
    public static float protTaperMin = 0.3f;
    public static float protTaperMax = 0.6f;
}
