package net.jaltator.wood.tree;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.WoodScanPerf;

/**
 * Procedural leaf pass that grows foliage onto a detected tree. Pure append into
 * {@link DetectedTree#procLeaves}.
 *
 * <p>A foliage entry is stored once as a {@link DetectedTree.FoliageTuft}, a recorded cluster of leaf
 * offsets relative to its anchor ({@code anchorX/Y/Z}, {@code azimuth}), and is re-deposited by dropping
 * that cluster at an anchor point:
 * <ul>
 *   <li>trunk arms pick the nearest organ-0 tuft at their (possibly remapped) height,</li>
 *   <li>non-arm tufts are replayed at their recorded anchors,</li>
 *   <li>foliage-bearing proc segments replay the nearest tuft of their organ type via {@link #replayTuft}.</li>
 * </ul>
 * A fill leaf carries the vine drop recorded for its original cell ({@link DetectedTree#vineByLeaf}).
 * Gated by {@link GrowthParams#foliageEnabled}.
 */
final class TreeFoliage {

    private TreeFoliage() {}

    private static final Direction[] DIRS = Direction.values();

    /** Fills the canopy of {@code tree} into its proc leaves, then prunes disconnected leaves.
     *  No-op when foliage is disabled or the tree has no leaves or no stump. */
    static void fillCanopy(DetectedTree tree, LevelReader level) {
        if (!GrowthParams.foliageEnabled || tree.leaves.isEmpty() || tree.stump.isEmpty()) return;
        if (tree.foliageSchema.isEmpty()) {
            // No learned schema: copy the detected leaves as they are, keeping their recorded vine drops.
            // Non-leaf positions take the state of the first leaf.
            BlockState fallbackLeaf = level.getBlockState(tree.leaves.iterator().next());
            for (BlockPos p : tree.leaves) {
                BlockState ls = level.getBlockState(p);
                BlockState st = TreeBlocks.isLeaf(ls) ? ls : fallbackLeaf;
                DetectedTree.VineDrop vd = tree.vineByLeaf.get(p.asLong());
                tree.procLeaves.add(vd == null ? new DetectedTree.ProcLeaf(p.asLong(), st, p.asLong())
                        : new DetectedTree.ProcLeaf(p.asLong(), st, p.asLong(), vd.len(), vd.state(), vd.dx(), vd.dz(), vd.side()));
            }
            return;
        }
        // The first stump position seeds every rand01 draw.
        long seed = tree.stump.iterator().next().asLong();
        boolean perf = WoodScanPerf.counting();
        LongOpenHashSet seen = new LongOpenHashSet();  // overlapping tufts visit a cell once
        LongOpenHashSet ownLeaves = new LongOpenHashSet(tree.leaves.size()); // canopy blocks — vacant to fill
        for (BlockPos p : tree.leaves) ownLeaves.add(p.asLong());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Each placement gets its own index, so jitter and random azimuth draws differ per organ.
        // Arms that find no tuft do not consume an index.
        int organIdx = 0;
        // Arms not added procedurally bound the old top and base; procAdded arms mark the new top. When the
        // trunk has grown, heights are scaled about the base arm by (oldTop - base) / (newTop - base).
        int oldTop = Integer.MIN_VALUE, newTop = Integer.MIN_VALUE, baseArmY = Integer.MAX_VALUE;
        for (DetectedTree.TrunkArm arm : tree.trunkArms) {
            if (arm.procAdded) newTop = Math.max(newTop, arm.y);
            else { oldTop = Math.max(oldTop, arm.y); baseArmY = Math.min(baseArmY, arm.y); }
        }
        boolean grown = newTop != Integer.MIN_VALUE && oldTop != Integer.MIN_VALUE && newTop > oldTop;
        float base05 = baseArmY == Integer.MAX_VALUE ? 0f : baseArmY + 0.5f;
        // Example with base arm y=60, old top 70 and new top 80: shrink is 10/20 = 0.5, and an arm
        // at 80 maps to 60.5 + 20 * 0.5 = 70.5, the old top. A single old arm (oldTop == base)
        // gives 0, which maps every height onto the base arm. An ungrown trunk keeps 1, so yStar
        // equals arm.y + 0.5.
        float shrink = !grown ? 1f : oldTop > baseArmY ? (float) (oldTop - baseArmY) / (newTop - baseArmY) : 0f;
        for (DetectedTree.TrunkArm arm : tree.trunkArms) {
            float yStar = base05 + (arm.y + 0.5f - base05) * shrink;
            // Nearest organ-0 tuft within 0.75 blocks of the mapped height; height dominates the score.
            DetectedTree.FoliageTuft best = null; float bestScore = Float.MAX_VALUE;
            for (DetectedTree.FoliageTuft t : tree.foliageSchema) {
                // Tufts more than 0.75 from the mapped height are skipped, so an arm can end up
                // with no foliage.
                if (t.organ() != 0 || Math.abs(t.anchorY() - yStar) > 0.75f) continue;
                // The 1024 weight makes height dominate. Horizontal distance only breaks ties
                // between tufts at nearly the same height.
                float score = Math.abs(t.anchorY() - yStar) * 1024f + Math.abs(t.anchorX() - arm.cx) + Math.abs(t.anchorZ() - arm.cz);
                if (score < bestScore) { bestScore = score; best = t; }
            }
            if (best != null) applyTuft(tree, level, best, arm.cx, arm.y + 0.5f, arm.cz, 0f,
                    best.source(), seed, organIdx++, seen, m, true, ownLeaves, perf);
        }
        // Non-arm tufts are placed exactly at their recorded anchors.
        for (DetectedTree.FoliageTuft t : tree.foliageSchema) {
            if (t.organ() == 0) continue;
            applyTuft(tree, level, t, t.anchorX(), t.anchorY(), t.anchorZ(), t.azimuth(),
                    t.source(), seed, organIdx++, seen, m, true, ownLeaves, perf);
        }
        // Foliage-bearing proc segments replay the nearest tuft at their end, rotated to the segment's
        // horizontal direction (random when the segment is vertical).
        int protectedCount = tree.procLeaves.size(); // leaves placed so far are never pruned
        for (DetectedTree.ProcSegment s : tree.procSegments) if (s.foliage()) {
            float sdx = s.bx() - s.ax(), sdz = s.bz() - s.az();
            // A segment with near-zero horizontal extent has no direction, so a random azimuth is
            // drawn. Salt 61 keeps this draw apart from the salt 62 jitter in applyTuft.
            float az = (sdx * sdx + sdz * sdz < 1e-6f)
                    ? TreeScanUtil.rand01(seed, 61, organIdx) * (float) (2 * Math.PI)
                    : (float) Math.atan2(sdz, sdx);
            float yStar = base05 + (s.by() - base05) * shrink;
            // Tip ends replay as type 2 and other segments as type 1. The type selects a
            // TUFT_FALLBACK row, so it must be 0 to 2.
            replayTuft(tree, level, s.tipEnd() ? 2 : 1, s.bx(), s.by(), s.bz(), az, yStar,
                    s.source().asLong(), seed, organIdx++, seen, m, ownLeaves, perf);
        }
        // Pruning runs after every pass, so segment leaves can connect through leaves placed by
        // any earlier pass.
        pruneFloaters(tree, protectedCount);
    }

    /** Floater prune: the structure is the tree's logs plus cells sampled along foliage-bearing proc
     *  segments. A proc leaf is kept iff it is one of the first {@code protectedCount} leaves or it is
     *  connected to the structure through a chain of proc leaves (26-neighbourhood). */
    private static void pruneFloaters(DetectedTree tree, int protectedCount) {
        LongOpenHashSet structure = new LongOpenHashSet(tree.logs.size() * 2);
        for (BlockPos p : tree.logs) structure.add(p.asLong());
        for (DetectedTree.ProcSegment s : tree.procSegments) if (s.foliage()) {
            float dx = s.bx() - s.ax(), dy = s.by() - s.ay(), dz = s.bz() - s.az();
            // Samples are at most about 0.4 apart, so no cell along the segment is skipped. A
            // length of 2 gives 5 steps and 6 samples. The max(1, ...) still samples both ends of
            // a zero-length segment.
            int steps = Math.max(1, Math.round((float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.4f));
            for (int k = 0; k <= steps; k++) { float t = (float) k / steps;
                structure.add(BlockPos.asLong((int) Math.floor(s.ax() + dx * t), (int) Math.floor(s.ay() + dy * t),
                        (int) Math.floor(s.az() + dz * t))); }
        }
        // Flood fill through proc leaves, seeded at leaves adjacent to the structure.
        LongOpenHashSet leafSet = new LongOpenHashSet(tree.procLeaves.size());
        for (DetectedTree.ProcLeaf pl : tree.procLeaves) leafSet.add(pl.pos());
        LongOpenHashSet reached = new LongOpenHashSet(leafSet.size());
        LongArrayFIFOQueue q = new LongArrayFIFOQueue();
        for (long lp : leafSet) {
            int x = BlockPos.getX(lp), y = BlockPos.getY(lp), z = BlockPos.getZ(lp);
            for (int[] o : TreeScanUtil.OFF26)
                if (structure.contains(BlockPos.asLong(x + o[0], y + o[1], z + o[2]))) { reached.add(lp); q.enqueue(lp); break; }
        }
        while (!q.isEmpty()) {
            long p = q.dequeueLong();
            int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
            for (int[] o : TreeScanUtil.OFF26) {
                long n = BlockPos.asLong(x + o[0], y + o[1], z + o[2]);
                if (leafSet.contains(n) && reached.add(n)) q.enqueue(n);
            }
        }
        List<DetectedTree.ProcLeaf> kept = new ArrayList<>(tree.procLeaves.size());
        for (int i = 0; i < tree.procLeaves.size(); i++) {
            DetectedTree.ProcLeaf pl = tree.procLeaves.get(i);
            if (i < protectedCount || reached.contains(pl.pos())) kept.add(pl);
        }
        // The list is rewritten only when something was dropped, and the kept leaves stay in their
        // original order.
        if (kept.size() != tree.procLeaves.size()) { tree.procLeaves.clear(); tree.procLeaves.addAll(kept); }
    }

    /** Re-places the stored tuft nearest to (organ type, height, position), with jitter and thinning.
     *  No-op when the schema has no usable tuft. */
    private static void replayTuft(DetectedTree tree, LevelReader level, int organType,
                           float ax, float ay, float az, float organAz, float yStar,
                           long sourceKey, long seed, int organIdx,
                           LongOpenHashSet seen, BlockPos.MutableBlockPos m,
                           LongOpenHashSet ownLeaves, boolean perf) {
        DetectedTree.FoliageTuft tuft = pickTuft(tree, organType, yStar, ax, az);
        if (tuft == null) return;
        applyTuft(tree, level, tuft, ax, ay, az, organAz, sourceKey, seed, organIdx, seen, m, false, ownLeaves, perf);
    }

    private static void applyTuft(DetectedTree tree, LevelReader level, DetectedTree.FoliageTuft tuft,
                                  float ax, float ay, float az, float organAz, long sourceKey, long seed, int organIdx,
                                  LongOpenHashSet seen, BlockPos.MutableBlockPos m,
                                  boolean exact, LongOpenHashSet ownLeaves, boolean perf) {
        // Exact placements keep the recorded orientation; replays rotate the cluster from its recorded
        // azimuth onto the organ's azimuth, plus a random jitter.
        float yaw = exact ? 0f
                : organAz - tuft.azimuth() + (TreeScanUtil.rand01(seed, 62, organIdx) - 0.5f) * 2.0f * GrowthParams.foliageJitter;
        float cs = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
        float[] off = tuft.offsets();
        for (int i = 0; i < off.length; i += 3) {
            // This rotates the x/z offset about the vertical axis and leaves y unchanged. With yaw
            // 0, cs = 1 and sn = 0, so the offsets pass through unchanged.
            float rx = off[i] * cs - off[i + 2] * sn, ry = off[i + 1], rz = off[i] * sn + off[i + 2] * cs;
            // Stored offsets are relative to the recorded anchor; orig is the recorded cell, used for the
            // vine lookup, while the placed cell is re-rooted on the live anchor.
            long orig = BlockPos.asLong((int) Math.floor(tuft.anchorX() + off[i]), (int) Math.floor(tuft.anchorY() + off[i + 1]), (int) Math.floor(tuft.anchorZ() + off[i + 2]));
            placeCell(tree, level, tuft, (int) Math.floor(ax + rx), (int) Math.floor(ay + ry), (int) Math.floor(az + rz), orig, sourceKey, exact, seen, m, ownLeaves, perf);
        }
    }

    private static void placeCell(DetectedTree tree, LevelReader level, DetectedTree.FoliageTuft tuft,
                                  int x, int y, int z, long origCell, long sourceKey, boolean exact,
                                  LongOpenHashSet seen, BlockPos.MutableBlockPos m,
                                  LongOpenHashSet ownLeaves, boolean perf) {
        long key = BlockPos.asLong(x, y, z);
        if (perf) WoodScanPerf.CELLS_TRIED.increment();
        // A cell is marked seen before thinning and the block checks, so a cell rejected here is
        // never retried by a later tuft. Because arms run first, they claim shared cells ahead of
        // non-arm tufts and segments.
        if (!seen.add(key)) { if (perf) WoodScanPerf.CELLS_DUP.increment(); return; }
        // Replays are thinned per cell by foliageDensity; exact fills place the whole shape.
        if (!exact && TreeScanUtil.rand01(key, 1, 0) > GrowthParams.foliageDensity) { if (perf) WoodScanPerf.CELLS_THIN.increment(); return; }
        BlockState b = level.getBlockState(m.set(x, y, z));
        // Never grow over wood or an occluding block. A leaf block is fillable when it belongs to this
        // tree's canopy or is the tuft's own leaf type.
        if (TreeBlocks.isLog(b) || b.canOcclude()
                || (TreeBlocks.isLeaf(b) && !ownLeaves.contains(key) && b.getBlock() != tuft.state().getBlock())) {
            { if (perf) WoodScanPerf.CELLS_BUSY.increment(); return; }
        }
        // Skip cells that would touch a foreign leaf block outside this tree's canopy.
        Block own = tuft.state().getBlock();
        for (Direction d : DIRS) {
            int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
            // Only the six face neighbours are checked. Diagonal contact with foreign leaves is
            // allowed.
            if (ownLeaves.contains(BlockPos.asLong(nx, ny, nz))) continue; // ours to be adjacent to
            BlockState nb = level.getBlockState(m.set(nx, ny, nz));
            if (TreeBlocks.isLeaf(nb) && nb.getBlock() != own) { if (perf) WoodScanPerf.CELLS_FRONTIER.increment(); return; }
        }
        // The vine drop recorded for the original cell, if any, rides along.
        DetectedTree.VineDrop vd = tree.vineByLeaf.get(origCell);
        tree.procLeaves.add(vd == null
                ? new DetectedTree.ProcLeaf(key, tuft.state(), sourceKey)
                : new DetectedTree.ProcLeaf(key, tuft.state(), sourceKey, vd.len(), vd.state(), vd.dx(), vd.dz(), vd.side()));
    }

    /**
     * Per organ type, the order in which tuft organ types are tried when picking a tuft to replay.
     */
    private static final int[][] TUFT_FALLBACK = {{0, 1, 2}, {1, 2, 0}, {2, 1, 0}};

    private static DetectedTree.FoliageTuft pickTuft(DetectedTree tree, int organType, float yStar, float ax, float az) {
        // When no tuft of the preferred type exists, the other types are tried in row order. The
        // method returns null only when no tuft has any type in the row.
        for (int type : TUFT_FALLBACK[organType]) {
            DetectedTree.FoliageTuft best = null; float bestScore = Float.MAX_VALUE;
            for (DetectedTree.FoliageTuft t : tree.foliageSchema) {
                if (t.organ() != type) continue;
                float score = Math.abs(t.anchorY() - yStar) * 1024f + Math.abs(t.anchorX() - ax) + Math.abs(t.anchorZ() - az);
                if (score < bestScore) { bestScore = score; best = t; }
            }
            if (best != null) return best;
        }
        return null;
    }
}
