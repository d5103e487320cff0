package net.jaltator.wood.tree;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One tree as {@link TreeScanner} found it: its logs split into stump, trunk and branches, the
 * skeleton linking them, its leaves, and what the measure, growth and foliage passes wrote. The
 * fields are public and written by those passes; the few methods here fill the measures a baked
 * tree skipped.
 */
public final class DetectedTree {

    /** The role of a log in the skeleton. Declaration order is the print order. */
    public enum Role { TRUNK_BASE, TRUNK, BRANCH, BRANCH_TIP }

    /**
     * One trunk clump on one Y level. Identity equality on purpose: arms are map keys while their
     * fields change.
     */
    public static final class TrunkArm {
        /** Representative source cell: the clump's log carrying the most. */
        public final BlockPos rep;
        public final int y;
        /** Horizontal centre, block centres included (+0.5). */
        public final float cx, cz;
        /** Logs the arm carries, itself included. */
        public final int carried;
        /** Trunk half-width at this arm. */
        public float half = 0.5f;
        /** A negative value means the width comes from {@link #carried}. */
        public float widthOverride = -1f;
        /** True for arms the growth pass added above the real trunk. */
        public boolean procAdded;
        /** The arms this one grows from. */
        public final List<TrunkArm> parents = new ArrayList<>();

        public TrunkArm(BlockPos rep, int y, float cx, float cz, int carried) {
            this.rep = rep;
            this.y = y;
            this.cx = cx;
            this.cz = cz;
            this.carried = carried;
        }
    }

    /**
     * One measured branch. {@code lenRatio} is the length in canopy radii at the tip's height, NaN
     * when unknown; {@code tipPos} is null for a replayed branch with no tracked tip.
     */
    public record BranchSample(int baseY, float azimuth, float elevation, float length, float lenRatio,
                               boolean forked, BlockPos tipPos, float tipDirX, float tipDirY, float tipDirZ) {}

    /**
     * The leaves of one foliage organ ({@code organ} 0 trunk arm, 1 branch, 2 branch tip) as x,y,z
     * offsets from its anchor; {@code source} is the packed organ cell.
     */
    public record FoliageTuft(int organ, float anchorX, float anchorY, float anchorZ, float azimuth,
                              long source, BlockState state, float[] offsets) {}

    /**
     * A procedural wood segment from a to b of radius r. {@code foliage} segments are limbs that
     * bear leaves; the others are roots, shafts and stubs.
     */
    public record ProcSegment(BlockPos source, BlockState state, float ax, float ay, float az,
                              float bx, float by, float bz, float r,
                              boolean woodEnd, boolean foliage, boolean tipEnd) {}

    /** A placed leaf (packed positions), with the vine strand it carries, if any. */
    public record ProcLeaf(long pos, BlockState state, long source, int vineLen, BlockState vineState,
                           int vineDx, int vineDz, boolean vineSide) {
        /** A leaf with no vine. */
        public ProcLeaf(long pos, BlockState state, long source) {
            this(pos, state, source, 0, null, 0, 0, false);
        }
    }

    /**
     * A vine strand on a leaf: beside it at its level when {@code side}, else hanging below it;
     * {@code state} is its first cell.
     */
    public record VineDrop(int dx, int dz, boolean side, int len, BlockState state) {}

    public BlockPos seed;
    /** Block ids of the wood met by the flood, the seed's first. */
    public final Set<Identifier> woodTypes = new LinkedHashSet<>();
    public boolean mergeSuspected;
    public int otherStumps;

    public final Set<BlockPos> logs = new LinkedHashSet<>();
    /** The stump logs; the first is the tree's key and seed everywhere. */
    public final Set<BlockPos> stump = new LinkedHashSet<>();
    public final Map<BlockPos, BlockPos> parent = new HashMap<>();
    public final Map<BlockPos, List<BlockPos>> children = new HashMap<>();
    /** Subtree sizes. */
    public final Map<BlockPos, Integer> carried = new HashMap<>();
    public final Map<BlockPos, Role> roles = new HashMap<>();
    public int branchCount;
    public final Set<BlockPos> erased = new HashSet<>();
    public int trunkHeight;
    public final Map<BlockPos, Float> taper = new HashMap<>();

    public final List<TrunkArm> trunkArms = new ArrayList<>();
    public final Map<BlockPos, TrunkArm> armOf = new HashMap<>();
    /** All logs the stump carries. */
    public int carriedTotal;
    /** Half-width of the trunk at its base; 2 and above is a giant trunk. */
    public float trunkBaseHalf = 0.5f;

    public final Set<BlockPos> leaves = new LinkedHashSet<>();
    public boolean baked;
    /** Qualified leaf profile of the species model, or null. */
    public String leaf;
    /** True when only the proc segments are drawn, with no bones. */
    public boolean rawGeometry;
    /** Bounding box of logs and leaves; null until computed. */
    public BlockPos min, max;

    public final LongOpenHashSet vineCells = new LongOpenHashSet();
    public final Long2ObjectOpenHashMap<VineDrop> vineByLeaf = new Long2ObjectOpenHashMap<>();

    public float canopyAxisX, canopyAxisZ;
    /** Canopy heights; NaN until measured. */
    public float canopyBaseY = Float.NaN, canopyTopY = Float.NaN, canopyTopYGrown = Float.NaN;
    /** Canopy radii from bottom to top, both ends included; null until measured. */
    public float[] canopyProfile;
    /** Scales every canopy radius; 1 for a tree that did not grow. */
    public float canopyGrowFactor = 1f;
    public float canopyRegularity;
    public float canopyClusterRadius = 1.3f;
    public float canopyDroop;

    public final List<BranchSample> branchSchema = new ArrayList<>();
    public float branchLevelSpacing, branchLevelRotation;
    public final List<FoliageTuft> foliageSchema = new ArrayList<>();
    public final List<ProcSegment> procSegments = new ArrayList<>();
    public final List<ProcLeaf> procLeaves = new ArrayList<>();

    /** Origin of the visual deviation, set by {@link #ensureStumpOrigin()}. */
    public long stumpSeed;
    public float stumpCx, stumpCz, stumpBaseY;

    private boolean branchSchemaDone, foliageSchemaDone, stumpOriginDone;

    /**
     * Canopy radius at the vertical fraction {@code t} (0 = bottom, 1 = top), interpolated in the
     * profile and scaled by {@link #canopyGrowFactor}; 1.3 blocks with no profile.
     */
    public float canopyRadiusAt(float t) {
        float[] prof = canopyProfile;
        if (prof == null || prof.length == 0) return 1.3f * canopyGrowFactor;
        t = TreeScanUtil.clamp01(t);
        // Example with 8 bins and t = 0.5: p = 3.5, halfway between bins 3 and 4.
        float p = t * (prof.length - 1);
        int i0 = (int) p;
        int i1 = Math.min(i0 + 1, prof.length - 1);
        float f = p - i0;
        return (prof[i0] * (1f - f) + prof[i1] * f) * canopyGrowFactor;
    }

    /** Measures the canopy if no pass did (baked trees skip the measures). */
    public synchronized void ensureCanopyProfile() {
        if (canopyProfile == null) TreeMeasures.computeCanopyProfile(this);
    }

    /** Measures the branch schema once; the canopy first, for the length ratios. */
    public synchronized void ensureBranchSchema() {
        // The measure appends, so a schema already filled by the scan is left alone.
        if (branchSchemaDone || !branchSchema.isEmpty()) return;
        branchSchemaDone = true;
        ensureCanopyProfile();
        TreeMeasures.computeBranchSchema(this);
    }

    /** Measures the foliage schema once; the canopy first, for its axis. */
    public synchronized void ensureFoliageSchema(LevelReader level) {
        if (foliageSchemaDone || !foliageSchema.isEmpty() || level == null) return;
        foliageSchemaDone = true;
        ensureCanopyProfile();
        TreeMeasures.computeFoliageSchema(this, level);
    }

    /**
     * Sets the stump origin once: the seed is the first stump log, the centre the stump's
     * centroid, the base its lowest Y. An empty stump leaves them at 0.
     */
    public synchronized void ensureStumpOrigin() {
        if (stumpOriginDone || stump.isEmpty()) return;
        float sx = 0, sz = 0;
        int minY = Integer.MAX_VALUE;
        for (BlockPos p : stump) {
            sx += p.getX() + 0.5f;
            sz += p.getZ() + 0.5f;
            minY = Math.min(minY, p.getY());
        }
        stumpSeed = stump.iterator().next().asLong();
        stumpCx = sx / stump.size();
        stumpCz = sz / stump.size();
        stumpBaseY = minY;
        stumpOriginDone = true;
    }
}
