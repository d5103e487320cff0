package net.jaltator.wood.tree;

/** Tunable knobs for baking trees at generation and adopting the trees of older chunks. */
public final class AdoptParams {

    private AdoptParams() {}

    /** Blocks from the nearest player beyond which a worldgen bake is deferred; 0 never defers. */
    public static int bakeDeferBeyond = 0;
    /** Time the deferred bake queue may take per server tick (ms); 0 is one tree every 2 ticks. */
    public static int bakeBudgetMs = 2;
    /** Bake trees while their chunk generates. Off only to measure what the bake costs. */
    public static boolean bakeAtGenEnabled = true;

    /** Convert the trees of old chunks when they load. */
    public static boolean adoptEnabled = true;
    /** Leaves a log cluster must touch to count as a tree (a log cabin has none). */
    public static int adoptMinLeaves = 4;
    /** Minimum vertical span of the log cluster, both ends counted. */
    public static int adoptMinHeight = 3;
    /** A larger log cluster is no tree. */
    public static int adoptMaxLogs = 2000;
    /** Reject clusters with no solid ground under their base. */
    public static boolean adoptNeedGround = true;
    /** Chunks adopted per server tick. */
    public static int adoptChunksPerTick = 2;
}
