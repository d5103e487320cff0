package net.jaltator.wood.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.tree.FallCurve;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodCrown;
import net.jaltator.wood.tree.WoodTreeLogs;

/**
 * Client-local whole-tree fall animation: the logs and leaves of a felled tree tip over the
 * cut as one rigid body (angle from {@link FallCurve}), rotating about the cut. The moved
 * segments and leaves are bucketed by section and drawn by {@link WoodSectionRenderer}. */
public final class WoodFallAnim {
    private WoodFallAnim() {}

    private static final Set<Long> FALLING = ConcurrentHashMap.newKeySet();
    /** Leaf positions riding the fall. */
    private static final Set<Long> FALLING_LEAVES = ConcurrentHashMap.newKeySet();
    private static final Map<Long, List<WoodSectionIndex.LogRef>> BY_SECTION = new ConcurrentHashMap<>();
    /** Animated fallen leaves, rebuilt by the same rigid transform as the logs and bucketed by
     *  their post-transform section, so each is drawn on the section it actually lies in. */
    private static final Map<Long, List<Leaf>> LEAVES_BY_SECTION = new ConcurrentHashMap<>();
    /** One ride-along leaf: the constant local offset from the pivot, its block state, the faces
     *  to draw, tint and light captured at fell time, and its current world position. */
    public record Leaf(float ox, float oy, float oz, BlockState state, boolean[] faces, int tint,
                       int light, double x, double y, double z) {}

    // Animation state
    private static BlockPos pivot;
    private static Direction dir;
    private static int elapsed;
    private static int duration;
    /** Rest snapshot of every segment + leaf, transformed about the pivot each tick. */
    private static List<WoodSectionIndex.LogRef> base = List.of();
    private static List<Leaf> baseLeaves = List.of();
    /** Sections of the standing tree, re-marked dirty again a few ticks after the fall starts. */
    private static Set<Long> standingRemark;
    private static int remark1;
    private static int remark2;

    /** Snapshot the felled tree (logs connected to the cut with the same owner, at or above the
     *  cut, plus their leaves) and start the fall. */
    public static void start(BlockPos cut, int dirIndex, int ticks) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        clear(); // a fell while a previous tree was still moving replaces it
        pivot = cut.immutable();
        dir = Direction.from2DDataValue(dirIndex);
        // At least one tick, so the fall always has a length.
        duration = Math.max(1, ticks);
        elapsed = 0;

        Set<BlockPos> logs = new HashSet<>();
        var registry = WoodTreeLogs.lookup(level);
        long owner = registry.ownerOf(cut);
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(pivot);
        logs.add(pivot);
        var m = new BlockPos.MutableBlockPos();
        // At most 8000 logs are taken; a larger tree is cut off wherever the search stops.
        while (!q.isEmpty() && logs.size() < 8000) {
            BlockPos p = q.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        // All 26 neighbours are searched, so diagonal branches join the tree;
                        // anything below the cut's height stays standing.
                        if ((dx | dy | dz) == 0 || p.getY() + dy < pivot.getY()) continue;
                        m.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        // The lookup works with the mutable position because positions compare by
                        // coordinates; an immutable copy is stored because m is reused.
                        if (logs.contains(m) || !TreeBlocks.isLog(level.getBlockState(m))) continue;
                        // Only logs with the same owner as the cut are taken, so touching trees
                        // stay put.
                        if (registry.ownerOf(m.getX(), m.getY(), m.getZ()) != owner) continue;
                        BlockPos n = m.immutable();
                        logs.add(n);
                        q.add(n);
                    }
        }
        if (logs.isEmpty()) return;
        for (BlockPos p : logs) FALLING.add(p.asLong());
        // Static snapshot of every segment, transformed about the pivot each tick; segments
        // without a sprite state take the block state currently in the world.
        List<WoodSectionIndex.LogRef> refs = new ArrayList<>();
        // Reads FALLING, so the log positions must already be added.
        for (var r : WoodSectionIndex.refsAt(FALLING))
            refs.add(r.spriteState() != null ? r : new WoodSectionIndex.LogRef(r.pos(),
                    level.getBlockState(r.pos()), r.ax(), r.ay(), r.az(), r.bx(), r.by(), r.bz(), r.r(),
                    r.capStart(), r.capEnd(), r.uPhase(), r.woodEndCap(), r.detail()));
        base = refs;
        // Collect the ride-along canopy.
        baseLeaves = captureLeaves(level, logs, owner);
        rebuild();
        // Re-mark the standing sections now, and again after a few ticks (see tick()).
        WoodSectionRenderer.markDirty(standingSections());
        // Computed after the leaves are captured, so leaf sections are re-marked as well as log
        // sections.
        standingRemark = standingSections();
        remark1 = 2;
        remark2 = 8;
    }

    /** The tree's leaves: records every leaf as falling, then keeps each one that has at least
     *  one face not bordering another falling leaf, with its tint and light baked once. */
    private static List<Leaf> captureLeaves(ClientLevel level, Set<BlockPos> logs, long owner) {
        Set<BlockPos> found = WoodCrown.leavesOf(level, logs, owner);
        var m = new BlockPos.MutableBlockPos();
        List<Leaf> out = new ArrayList<>(found.size());
        // Every leaf is recorded before any face is tested, so a face toward a leaf that comes
        // later in the iteration is still hidden.
        for (BlockPos p : found) FALLING_LEAVES.add(p.asLong());
        for (BlockPos p : found) {
            // Faces to draw: those not facing another falling leaf.
            boolean[] faces = new boolean[6];
            boolean any = false;
            for (Direction d : Direction.values()) {
                m.set(p.getX() + d.getStepX(), p.getY() + d.getStepY(), p.getZ() + d.getStepZ());
                faces[d.ordinal()] = !FALLING_LEAVES.contains(m.asLong());
                any |= faces[d.ordinal()];
            }
            // A leaf with no visible face is still counted as falling, so its standing copy is
            // hidden too.
            if (!any) continue; // enclosed by other falling leaves — nothing visible to draw
            BlockState s = level.getBlockState(p);
            // x and z are offsets between block centres, and y between block bottoms, matching
            // rotate(). The world position stays 0 until rebuild().
            out.add(new Leaf(p.getX() + 0.5f - (pivot.getX() + 0.5f), p.getY() - pivot.getY(),
                    p.getZ() + 0.5f - (pivot.getZ() + 0.5f), s, faces,
                    tint(level, s, p),
                    LevelRenderer.getLightCoords(level, p.above()),
                    0, 0, 0)); // world light sampled above the leaf
        }
        return out;
    }

    private static int tint(ClientLevel level, BlockState state, BlockPos p) {
        try {
            BlockTintSource ts = Minecraft.getInstance().getBlockColors().getTintSource(state, 0);
            // With no tint source the leaf is white; the mask drops the alpha byte.
            return ts == null ? 0xFFFFFF
                    : ts.colorInWorld(state, level, p) & 0xFFFFFF;
        } catch (RuntimeException e) {
            return 0xFFFFFF;
        }
    }

    /** Is this world position one of the falling leaves. */
    public static boolean isFallingLeaf(BlockPos pos) {
        return !FALLING_LEAVES.isEmpty() && FALLING_LEAVES.contains(pos.asLong());
    }

    /** Current animated fallen leaves in a section (empty when no fall has leaves there). */
    public static List<Leaf> leaves(long sectionKey) {
        List<Leaf> l = LEAVES_BY_SECTION.get(sectionKey);
        return l == null ? List.of() : l;
    }

    public static boolean isFalling(BlockPos pos) {
        return !FALLING.isEmpty() && FALLING.contains(pos.asLong());
    }

    public static List<WoodSectionIndex.LogRef> refs(long sectionKey) {
        List<WoodSectionIndex.LogRef> l = BY_SECTION.get(sectionKey);
        return l == null ? List.of() : l;
    }

    public static boolean has(long sectionKey) {
        return BY_SECTION.containsKey(sectionKey) || LEAVES_BY_SECTION.containsKey(sectionKey);
    }

    /** Drive the fall; called once per client tick. */
    public static void tick() {
        if (pivot == null) return;
        // Bounded re-marks of the standing sections (see start()).
        if (standingRemark != null) {
            // Each counter fires once, on the second and eighth tick() after start; the set is
            // dropped after the second.
            if (remark1 > 0 && --remark1 == 0) WoodSectionRenderer.markDirty(standingRemark);
            if (remark2 > 0 && --remark2 == 0) {
                WoodSectionRenderer.markDirty(standingRemark);
                standingRemark = null;
            }
        }
        // The fall ends once its duration has passed.
        elapsed++;
        // Poses are rebuilt for elapsed 1 to duration. With duration 20, the 21st call clears, so
        // the final pose shows for one tick.
        if (elapsed > duration) {
            clear();
            return;
        }
        rebuild();
    }

    /** Transform the static snapshot about the pivot for the current progress — one rigid pose
     *  shared by every segment and leaf — then bucket the results by section. */
    private static void rebuild() {
        // Keys from the previous pose are kept before clearing, so sections the tree has just left
        // are redrawn without it.
        Set<Long> touched = new HashSet<>(BY_SECTION.keySet());
        touched.addAll(LEAVES_BY_SECTION.keySet());
        BY_SECTION.clear();
        LEAVES_BY_SECTION.clear();
        // duration is at least 1, so the division is safe; p is capped at 1.
        float p = Math.min(1f, (float) elapsed / duration);
        double angle = FallCurve.angle(p);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (var r : base) {
            double[] a = rotate(r.ax(), r.ay(), r.az(), cos, sin);
            double[] b = rotate(r.bx(), r.by(), r.bz(), cos, sin);
            var moved = new WoodSectionIndex.LogRef(r.pos(), r.spriteState(), (float) a[0], (float) a[1], (float) a[2],
                    (float) b[0], (float) b[1], (float) b[2], r.r(), r.capStart(), r.capEnd(), r.uPhase(),
                    r.woodEndCap(), r.detail());
            // A segment is bucketed by the midpoint of its endpoints, so one crossing a section
            // border is drawn from a single section.
            BlockPos mid = BlockPos.containing((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2);
            // The arithmetic shift floors negative block coordinates, so -1 >> 4 is -1.
            long sk = SectionPos.asLong(mid.getX() >> 4, mid.getY() >> 4, mid.getZ() >> 4);
            BY_SECTION.computeIfAbsent(sk, k -> new ArrayList<>()).add(moved);
        }
        for (var l : baseLeaves) { // same rotation as a zero-length log segment
            // The leaf's bottom centre is rotated, then shifted back by 0.5 in x and z to its
            // block corner. Only the position moves; the faces are not rotated.
            double[] p2 = rotate(pivot.getX() + 0.5 + l.ox(), pivot.getY() + l.oy(),
                    pivot.getZ() + 0.5 + l.oz(), cos, sin);
            var moved = new Leaf(l.ox(), l.oy(), l.oz(), l.state(), l.faces(), l.tint(), l.light(),
                    p2[0] - 0.5, p2[1], p2[2] - 0.5);
            // Floor before the cast so negative coordinates fall into the lower section; a plain
            // cast would turn -0.5 into 0.
            long sk = SectionPos.asLong((int) Math.floor(p2[0]) >> 4,
                    (int) Math.floor(p2[1]) >> 4, (int) Math.floor(p2[2]) >> 4);
            LEAVES_BY_SECTION.computeIfAbsent(sk, k -> new ArrayList<>()).add(moved);
        }
        // Re-mark old and new buckets.
        touched.addAll(BY_SECTION.keySet());
        touched.addAll(LEAVES_BY_SECTION.keySet());
        WoodSectionRenderer.markDirty(touched);
    }

    /** Section keys of the falling logs and leaves at their original positions. */
    private static Set<Long> standingSections() {
        Set<Long> out = new HashSet<>();
        for (long pk : FALLING) {
            BlockPos bp = BlockPos.of(pk);
            out.add(SectionPos.asLong(bp.getX() >> 4, bp.getY() >> 4, bp.getZ() >> 4));
        }
        for (long pk : FALLING_LEAVES) {
            BlockPos bp = BlockPos.of(pk);
            out.add(SectionPos.asLong(bp.getX() >> 4, bp.getY() >> 4, bp.getZ() >> 4));
        }
        return out;
    }

    /**
     * Offsets are measured from the pivot block's bottom centre (x and z plus 0.5), and only the
     * component along dir turns with y while the sideways component is kept. For example, with dir
     * east, a point 3 above the pivot centre has along 0 and oy 3; at an angle of π/2 it lands at
     * na 3, nb 0, so it lies 3 blocks east at the pivot's height.
     */
    private static double[] rotate(double x, double y, double z, double cos, double sin) {
        double ox = x - (pivot.getX() + 0.5), oy = y - pivot.getY(), oz = z - (pivot.getZ() + 0.5);
        Direction side = dir.getClockWise();
        double along = ox * dir.getStepX() + oz * dir.getStepZ();
        double lateral = ox * side.getStepX() + oz * side.getStepZ();
        // 2D rigid rotation in the fall plane (along, y): tips toward +dir as the angle grows.
        double na = along * cos + oy * sin;
        double nb = -along * sin + oy * cos;
        return new double[]{
                pivot.getX() + 0.5 + dir.getStepX() * na + side.getStepX() * lateral,
                pivot.getY() + nb,
                pivot.getZ() + 0.5 + dir.getStepZ() * na + side.getStepZ() * lateral
        };
    }

    public static void clear() {
        // Nothing is active, so nothing is marked dirty.
        if (pivot == null && BY_SECTION.isEmpty() && FALLING.isEmpty()) return;
        Set<Long> touched = new HashSet<>(BY_SECTION.keySet());
        touched.addAll(LEAVES_BY_SECTION.keySet());
        // This must run before FALLING and FALLING_LEAVES are cleared, or the standing sections
        // would not be redrawn.
        touched.addAll(standingSections());
        BY_SECTION.clear();
        LEAVES_BY_SECTION.clear();
        FALLING.clear();
        FALLING_LEAVES.clear();
        base = List.of();
        baseLeaves = List.of();
        pivot = null;
        dir = null;
        standingRemark = null;
        remark1 = 0;
        remark2 = 0;
        WoodSectionRenderer.markDirty(touched);
    }
}
