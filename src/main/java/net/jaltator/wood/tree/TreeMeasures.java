package net.jaltator.wood.tree;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Measurement passes over a detected tree: branch schema with whorl structure, vine strands,
 * foliage tuft schema, and the canopy profile plus regularity. Static functions that write their
 * results into the {@link DetectedTree}.
 */
final class TreeMeasures {

    /** Height bins for the canopy profile (mean horizontal leaf distance from the axis). */
    static final int CANOPY_BINS = 8;

    private TreeMeasures() {}

    /**
     * Build the branch schema: for each surviving branch cell rooted on the trunk, walk its subtree
     * to the cell farthest from the trunk axis and record azimuth, elevation, length, length
     * relative to the canopy radius and whether the branch forks. Then group the samples by base
     * height and measure the whorl level spacing and the mean rotation between levels.
     */
    static void computeBranchSchema(DetectedTree tree) {
        for (BlockPos p : tree.logs) {
            DetectedTree.Role role = tree.roles.get(p);
            if (role != DetectedTree.Role.BRANCH && role != DetectedTree.Role.BRANCH_TIP) continue;
            if (tree.erased.contains(p)) continue;
            BlockPos par = tree.parent.get(p);
            if (par == null) continue;
            DetectedTree.Role parRole = tree.roles.get(par);
            // Only branch cells attached directly to a trunk cell start a branch. Deeper cells are
            // reached through the subtree walk.
            if (parRole != DetectedTree.Role.TRUNK && parRole != DetectedTree.Role.TRUNK_BASE) continue;
            DetectedTree.TrunkArm arm = tree.armOf.get(par);
            // Distances are measured from the arm centre when the parent belongs to a trunk arm,
            // else from the parent cell centre.
            float ax = arm != null ? arm.cx : par.getX() + 0.5F;
            float az = arm != null ? arm.cz : par.getZ() + 0.5F;
            float ay = par.getY() + 0.5F;
            BlockPos tip = p;
            float bestD2 = 0;
            boolean forked = false;
            ArrayDeque<BlockPos> q = new ArrayDeque<>();
            q.add(p);
            while (!q.isEmpty()) {
                BlockPos node = q.poll();
                float ndx = node.getX() + 0.5F - ax;
                float ndy = node.getY() + 0.5F - ay;
                float ndz = node.getZ() + 0.5F - az;
                float d2 = ndx * ndx + ndy * ndy + ndz * ndz;
                if (d2 > bestD2) {
                    bestD2 = d2;
                    tip = node;
                }
                List<BlockPos> kids = tree.children.get(node);
                if (kids != null) {
                    int alive = 0;
                    for (BlockPos kid : kids) {
                        if (!tree.erased.contains(kid)) {
                            alive++;
                            q.add(kid);
                        }
                    }
                    // Marks the branch forked if any cell in its subtree has two or more
                    // non-erased children. Erased children are neither counted nor walked.
                    forked |= alive >= 2;
                }
            }
            float dx = tip.getX() + 0.5F - ax;
            float dy = tip.getY() + 0.5F - ay;
            float dz = tip.getZ() + 0.5F - az;
            float length = (float) Math.sqrt(bestD2);
            // Avoids division by zero in the unit direction below.
            if (length < 0.001F) continue;
            float azimuth = (float) Math.atan2(dz, dx);
            float elevation = (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
            // branch length in units of the canopy radius at the tip's height
            float lenRatio = Float.NaN;
            // lenRatio stays NaN unless computeCanopyProfile has already run on this tree.
            if (tree.canopyProfile != null) {
                // t is clamped to [0,1]. The height span is floored at 0.001 and the radius at
                // 0.5, so the ratio stays finite.
                float t = (tip.getY() + 0.5F - tree.canopyBaseY) / Math.max(0.001F, tree.canopyTopY - tree.canopyBaseY);
                lenRatio = length / Math.max(0.5F, canopyRadiusAt(tree, Math.max(0, Math.min(1, t))));
            }
            tree.branchSchema.add(new DetectedTree.BranchSample(p.getY(), azimuth, elevation, length, lenRatio, forked,
                tip, dx / length, dy / length, dz / length));
        }
        if (tree.branchSchema.isEmpty()) return;
        // whorl structure: group same-level samples, measure level spacing + inter-level rotation
        tree.branchSchema.sort(Comparator.comparingInt(DetectedTree.BranchSample::baseY));
        List<Integer> levels = new ArrayList<>();
        List<Float> levelAz = new ArrayList<>();
        int i = 0;
        while (i < tree.branchSchema.size()) {
            int y = tree.branchSchema.get(i).baseY();
            float sx = 0, sz = 0;
            while (i < tree.branchSchema.size() && tree.branchSchema.get(i).baseY() == y) {
                // Circular mean of the azimuths as a sum of unit vectors, so 170° and -170°
                // average to 180°, not 0°. Opposite branches cancel and leave the level angle
                // poorly defined.
                sx += (float) Math.cos(tree.branchSchema.get(i).azimuth());
                sz += (float) Math.sin(tree.branchSchema.get(i).azimuth());
                i++;
            }
            levels.add(y);
            levelAz.add((float) Math.atan2(sz, sx));
        }
        if (levels.size() >= 2) {
            // Mean gap between the lowest and highest level. Example: levels 10, 13, 16 give
            // (16-10)/2 = 3, floored at 1.
            tree.branchLevelSpacing = Math.max(1, (float) (levels.get(levels.size() - 1) - levels.get(0)) / (levels.size() - 1));
            float rx = 0, rz = 0;
            for (int j = 1; j < levels.size(); j++) {
                float d = TreeScanUtil.wrapAngle(levelAz.get(j) - levelAz.get(j - 1));
                rx += (float) Math.cos(d);
                rz += (float) Math.sin(d);
            }
            // Circular mean of the wrapped level-to-level turns. With fewer than two levels,
            // spacing and rotation keep their previous values.
            tree.branchLevelRotation = (float) Math.atan2(rz, rx);
        }
    }

    /**
     * Measure the vine strands hanging from this tree's leaves (below a leaf or beside it). The
     * strand's cells go into {@link DetectedTree#vineCells}; the leaf it hangs from gets a
     * {@link DetectedTree.VineDrop} with the hang direction, length and block state
     * ({@link DetectedTree#vineByLeaf}, first strand per leaf).
     */
    static void computeVines(DetectedTree tree, LevelReader level) {
        if (tree.leaves.isEmpty()) return;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // straight below first (a vine hanging down), then the 4 horizontal sides (wall vines)
        int[][] sides = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // leaf membership of this tree
        LongOpenHashSet own = new LongOpenHashSet(tree.leaves.size());
        for (BlockPos p : tree.leaves) own.add(p.asLong());
        for (BlockPos p : tree.leaves) {
            for (int[] s : sides) {
                boolean below = s[0] == 0 && s[1] == 0;
                int vx = p.getX() + s[0];
                int vz = p.getZ() + s[1];
                int topY = below ? p.getY() - 1 : p.getY();
                // A leaf of this same tree at that spot is foliage, not a vine.
                if (own.contains(BlockPos.asLong(vx, topY, vz))) continue; // another leaf, not a hang
                BlockState first = level.getBlockState(m.set(vx, topY, vz));
                // A cell already recorded belongs to a strand that was measured from another leaf,
                // so it is not counted again.
                if (!TreeBlocks.isVine(first) || tree.vineCells.contains(m.asLong())) continue;
                int len = 0;
                // Walks down from the first cell, at most 24 cells. The first cell is a vine, so
                // len is at least 1.
                while (len < 24 && TreeBlocks.isVine(level.getBlockState(m.set(vx, topY - len, vz)))) {
                    tree.vineCells.add(m.asLong());
                    len++;
                }
                // The below-leaf side is tried first, so a hanging strand wins over a wall strand
                // for the same leaf.
                tree.vineByLeaf.putIfAbsent(p.asLong(), new DetectedTree.VineDrop(s[0], s[1], !below, len, first));
            }
        }
    }

    /**
     * Foliage tuft schema: each leaf is assigned to its nearest foliage node (trunk arm, branch or
     * branch tip), and each node's leaves are stored as offsets from that node together with the
     * block state of its first leaf. Leafless branch nodes borrow the offsets of the nearest leafed
     * branch node. The mean vertical leaf offset is recorded as the canopy droop.
     */
    static void computeFoliageSchema(DetectedTree tree, LevelReader level) {
        if (tree.leaves.isEmpty()) return;
        // Upper bound on node count: one per arm plus at most one per log.
        int cap = tree.trunkArms.size() + tree.logs.size();
        float[] nx = new float[cap];
        float[] ny = new float[cap];
        float[] nz = new float[cap];
        float[] naz = new float[cap];
        int[] ntype = new int[cap]; // 0 trunk arm, 1 branch, 2 branch tip
        long[] nsrc = new long[cap]; // representative source cell
        int n = 0;
        for (DetectedTree.TrunkArm arm : tree.trunkArms) {
            nx[n] = arm.cx;
            ny[n] = arm.y + 0.5F;
            nz[n] = arm.cz;
            ntype[n] = 0;
            naz[n] = 0;
            nsrc[n] = arm.rep.asLong();
            n++;
        }
        for (BlockPos p : tree.logs) {
            // Cells belonging to a trunk arm are already represented by the arm node.
            if (tree.erased.contains(p) || tree.armOf.get(p) != null) continue;
            DetectedTree.Role role = tree.roles.get(p);
            if (role != DetectedTree.Role.BRANCH && role != DetectedTree.Role.BRANCH_TIP) continue;
            nx[n] = p.getX() + 0.5F;
            ny[n] = p.getY() + 0.5F;
            nz[n] = p.getZ() + 0.5F;
            ntype[n] = role == DetectedTree.Role.BRANCH_TIP ? 2 : 1;
            // Reads canopyAxisX/Z, so computeCanopyProfile must run first. Trunk arm nodes keep
            // azimuth 0.
            naz[n] = (float) Math.atan2(p.getZ() + 0.5F - tree.canopyAxisZ, p.getX() + 0.5F - tree.canopyAxisX);
            nsrc[n] = p.asLong();
            n++;
        }
        // With no nodes, foliageSchema and canopyDroop are left unchanged.
        if (n == 0) return;

        // 4-block grid over the foliage nodes
        Long2ObjectOpenHashMap<IntArrayList> grid = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < n; i++) {
            // Math.floor before the int cast, and floorDiv, keep negative coordinates in the right
            // 4-block cell. Example: x = -1 maps to cell -1, not 0.
            grid.computeIfAbsent(BlockPos.asLong(
                Math.floorDiv((int) Math.floor(nx[i]), 4),
                Math.floorDiv((int) Math.floor(ny[i]), 4),
                Math.floorDiv((int) Math.floor(nz[i]), 4)), k -> new IntArrayList()).add(i);
        }
        // assign each leaf to its nearest node (rings out to a bounded distance, then global)
        Int2ObjectOpenHashMap<List<BlockPos>> byOrgan = new Int2ObjectOpenHashMap<>();
        for (BlockPos leaf : tree.leaves) {
            float lx = leaf.getX() + 0.5F;
            float ly = leaf.getY() + 0.5F;
            float lz = leaf.getZ() + 0.5F;
            int best = nearestOrgan(grid, nx, ny, nz, n, lx, ly, lz);
            if (best < 0) continue;
            byOrgan.computeIfAbsent(best, k -> new ArrayList<>()).add(leaf);
        }
        double droopSum = 0;
        int droopN = 0;
        // node-relative leaf offsets of branch nodes, lent to leafless branch nodes below
        Int2ObjectOpenHashMap<float[]> branchGabarit = new Int2ObjectOpenHashMap<>();
        Int2ObjectOpenHashMap<BlockState> branchGabaritState = new Int2ObjectOpenHashMap<>();
        // Tufts are added in map iteration order, not node order.
        for (Int2ObjectMap.Entry<List<BlockPos>> e : Int2ObjectMaps.fastIterable(byOrgan)) {
            int idx = e.getIntKey();
            List<BlockPos> cells = e.getValue();
            float[] offsets = new float[cells.size() * 3];
            for (int i = 0; i < cells.size(); i++) {
                BlockPos c = cells.get(i);
                offsets[i * 3] = c.getX() + 0.5F - nx[idx];
                offsets[i * 3 + 1] = c.getY() + 0.5F - ny[idx];
                offsets[i * 3 + 2] = c.getZ() + 0.5F - nz[idx];
                // Sums only assigned leaves, before any borrowing. A negative mean means leaves
                // sit below their nodes.
                droopSum += offsets[i * 3 + 1];
                droopN++;
            }
            // block state of the tuft's first leaf
            BlockState state = level.getBlockState(cells.get(0));
            tree.foliageSchema.add(new DetectedTree.FoliageTuft(ntype[idx], nx[idx], ny[idx], nz[idx], naz[idx], nsrc[idx], state, offsets));
            if (ntype[idx] == 1 || ntype[idx] == 2) {
                // The same offsets array is stored here and lent to every borrowing tuft, so a
                // change to one tuft's offsets shows in all of them.
                branchGabarit.put(idx, offsets);
                branchGabaritState.put(idx, state);
            }
        }
        // fallback: leafless branch nodes borrow the gabarit of the nearest leafed branch node
        if (!branchGabarit.isEmpty()) {
            for (int i = 0; i < n; i++) {
                int ty = ntype[i];
                if (ty != 1 && ty != 2) continue;
                if (byOrgan.containsKey(i)) continue;
                int src = -1;
                float bestD = Float.MAX_VALUE;
                // Squared distance. On a tie, the first key iterated is kept.
                for (int j : branchGabarit.keySet()) {
                    float d = (nx[i] - nx[j]) * (nx[i] - nx[j]) + (ny[i] - ny[j]) * (ny[i] - ny[j]) + (nz[i] - nz[j]) * (nz[i] - nz[j]);
                    if (d < bestD) {
                        bestD = d;
                        src = j;
                    }
                }
                if (src >= 0) {
                    tree.foliageSchema.add(new DetectedTree.FoliageTuft(ty, nx[i], ny[i], nz[i], naz[i], nsrc[i], branchGabaritState.get(src), branchGabarit.get(src)));
                }
            }
        }
        tree.canopyDroop = droopN > 0 ? (float) (droopSum / droopN) : 0;
    }

    /** Index of the foliage node with the smallest distance to the point; rings then global fallback. */
    private static int nearestOrgan(Long2ObjectOpenHashMap<IntArrayList> grid,
                                    float[] nx, float[] ny, float[] nz, int n,
                                    float lx, float ly, float lz) {
        int gx = Math.floorDiv((int) Math.floor(lx), 4);
        int gy = Math.floorDiv((int) Math.floor(ly), 4);
        int gz = Math.floorDiv((int) Math.floor(lz), 4);
        int best = -1;
        float bestD2 = Float.MAX_VALUE;
        for (int r = 0; r <= 8; r++) { // bounded ring expansion, stops once no farther ring can hold a closer node
            // Every node in ring r lies more than (r-1)*4 blocks away along some axis, so once the
            // best hit is within that distance, no ring from r outward can beat it.
            if (best >= 0 && (r - 1) * 4.0F * ((r - 1) * 4.0F) >= bestD2) break;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only the shell at Chebyshev distance r is visited, because the inner
                        // rings were already searched.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                        IntArrayList cell = grid.get(BlockPos.asLong(gx + dx, gy + dy, gz + dz));
                        if (cell == null) continue;
                        for (int k = 0; k < cell.size(); k++) {
                            int i = cell.getInt(k);
                            float ddx = lx - nx[i];
                            float ddy = ly - ny[i];
                            float ddz = lz - nz[i];
                            float d2 = ddx * ddx + ddy * ddy + ddz * ddz;
                            if (d2 < bestD2) {
                                bestD2 = d2;
                                best = i;
                            }
                        }
                    }
                }
            }
        }
        if (best < 0) { // no node within the rings - global fallback
            for (int i = 0; i < n; i++) {
                float ddx = lx - nx[i];
                float ddy = ly - ny[i];
                float ddz = lz - nz[i];
                float d2 = ddx * ddx + ddy * ddy + ddz * ddz;
                if (d2 < bestD2) {
                    bestD2 = d2;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Measure the canopy: the trunk axis from the stump centroid, the leaf height range, a
     * per-height-bin radius profile (mean horizontal leaf distance from the axis, widened where
     * branch cells reach further; empty bins are filled from their neighbours), the mean distance
     * from a leaf subsample to the nearest log, and the layering regularity.
     */
    static void computeCanopyProfile(DetectedTree tree) {
        if (tree.leaves.isEmpty()) return;
        // axis = trunk centroid (xz) from the stump cells
        float axisX = 0, axisZ = 0;
        for (BlockPos p : tree.stump) {
            axisX += p.getX() + 0.5F;
            axisZ += p.getZ() + 0.5F;
        }
        // With an empty stump this is 0/0 and the axis becomes NaN.
        axisX /= tree.stump.size();
        axisZ /= tree.stump.size();
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos p : tree.leaves) {
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        // Floored at 1 so a single-row crown does not divide by zero.
        float range = Math.max(1, maxY - minY);
        float[] sum = new float[CANOPY_BINS];
        int[] cnt = new int[CANOPY_BINS];
        // Targets about 128 samples. Example: 1000 leaves give stride 7, about 143 sampled. Each
        // sample scans every log.
        int clusterStride = Math.max(1, tree.leaves.size() / 128);
        int leafIdx = 0;
        double clusterSum = 0;
        int clusterCount = 0;
        for (BlockPos p : tree.leaves) {
            float t = (p.getY() - minY) / range;
            // The top leaf row gives t = 1, which yields bin 8 and is clamped to 7. Example: minY
            // 60, maxY 68, y 64 gives bin 4.
            int bin = Math.min(CANOPY_BINS - 1, Math.max(0, (int) (t * CANOPY_BINS)));
            float dx = p.getX() + 0.5F - axisX;
            float dz = p.getZ() + 0.5F - axisZ;
            sum[bin] += (float) Math.sqrt(dx * dx + dz * dz);
            cnt[bin]++;
            // cluster size: a subsample's distance to the nearest surviving log centre
            if (leafIdx++ % clusterStride != 0) continue;
            double lx = p.getX() + 0.5, ly = p.getY() + 0.5, lz = p.getZ() + 0.5;
            double bestD2 = Double.MAX_VALUE;
            for (BlockPos log : tree.logs) {
                if (tree.erased.contains(log)) continue;
                double ldx = lx - (log.getX() + 0.5), ldy = ly - (log.getY() + 0.5), ldz = lz - (log.getZ() + 0.5);
                double d2 = ldx * ldx + ldy * ldy + ldz * ldz;
                if (d2 < bestD2) bestD2 = d2;
            }
            // With no surviving logs, the cluster radius falls back to 1.3.
            if (bestD2 < Double.MAX_VALUE) {
                clusterSum += Math.sqrt(bestD2);
                clusterCount++;
            }
        }
        float[] profile = new float[CANOPY_BINS];
        // -1 marks an empty bin. Real radii are never negative.
        for (int i = 0; i < CANOPY_BINS; i++) profile[i] = cnt[i] > 0 ? sum[i] / cnt[i] : -1;
        // branch cells within the leaf range widen a bin's radius where they reach past the leaves
        for (BlockPos p : tree.logs) {
            DetectedTree.Role role = tree.roles.get(p);
            if (role != DetectedTree.Role.BRANCH && role != DetectedTree.Role.BRANCH_TIP) continue;
            if (tree.erased.contains(p) || p.getY() < minY || p.getY() > maxY) continue;
            int bin = Math.min(CANOPY_BINS - 1, Math.max(0, (int) ((p.getY() - minY) / range * CANOPY_BINS)));
            float dx = p.getX() + 0.5F - axisX;
            float dz = p.getZ() + 0.5F - axisZ;
            // Taking the max against -1 lets a branch cell fill an otherwise empty bin.
            profile[bin] = Math.max(profile[bin], (float) Math.sqrt(dx * dx + dz * dz));
        }
        // empty bins: mean of the nearest filled bins on both sides, else the one side, else 1.3
        for (int i = 0; i < CANOPY_BINS; i++) {
            if (profile[i] >= 0) continue;
            // Bins are filled left to right, so lo can land on a bin filled moments earlier.
            // Example: [2,-1,-1,4] gives bin 1 = 3, then bin 2 = (3+4)/2 = 3.5, not a straight
            // line.
            int lo = i, hi = i;
            while (lo >= 0 && profile[lo] < 0) lo--;
            while (hi < CANOPY_BINS && profile[hi] < 0) hi++;
            if (lo >= 0 && hi < CANOPY_BINS) profile[i] = (profile[lo] + profile[hi]) / 2;
            else profile[i] = lo >= 0 ? profile[lo] : hi < CANOPY_BINS ? profile[hi] : 1.3F;
        }
        tree.canopyAxisX = axisX;
        tree.canopyAxisZ = axisZ;
        tree.canopyBaseY = minY;
        tree.canopyTopY = maxY;
        tree.canopyTopYGrown = maxY;
        tree.canopyClusterRadius = clusterCount > 0 ? (float) (clusterSum / clusterCount) : 1.3F;
        // Must be set before computeBranchSchema for its length ratios.
        tree.canopyProfile = profile;
        tree.canopyRegularity = measureRegularity(tree, minY, maxY, axisX, axisZ);
    }

    /**
     * Layering measure of the crown: the mean horizontal leaf distance from the axis per layer,
     * smoothed over three layers, is scanned for peaks whose prominence is at least 15% of the
     * maximum. A single tier reads 0, four or more tiers read 1. Crowns shorter than five layers
     * or narrower than half a block read 0.
     */
    private static float measureRegularity(DetectedTree tree, int minY, int maxY, float axisX, float axisZ) {
        int span = maxY - minY + 1;
        // Fewer than five layers are too short to show tiers.
        if (span < 5) return 0.0F;
        // r[i]: mean horizontal leaf distance from the axis at height minY+i
        float[] r = new float[span];
        int[] c = new int[span];
        for (BlockPos p : tree.leaves) {
            int i = p.getY() - minY;
            float dx = p.getX() + 0.5F - axisX;
            float dz = p.getZ() + 0.5F - axisZ;
            r[i] += (float) Math.sqrt(dx * dx + dz * dz);
            c[i]++;
        }
        // Leafless layers count as radius 0 rather than being skipped, which pulls the smoothed
        // outline down around gaps.
        for (int i = 0; i < span; i++) r[i] = c[i] > 0 ? r[i] / c[i] : 0;
        float[] s = new float[span];
        for (int i = 0; i < span; i++) {
            float sum = r[i];
            int n = 1;
            if (i > 0) {
                sum += r[i - 1];
                n++;
            }
            if (i < span - 1) {
                sum += r[i + 1];
                n++;
            }
            s[i] = sum / n;
        }
        float max = 0.0F;
        for (float v : s) max = Math.max(max, v);
        // count the outline's peaks with a prominence floor, so sampling noise or a small apex
        // tuft does not count as a tier
        if (max < 0.5F) return 0.0F;
        float prom = max * 0.15F;
        int tiers = 0;
        for (int i = 1; i < span - 1; i++) {
            // A peak must be strictly above the layer below and at least equal to the one above,
            // so a plateau counts once. Only the lower neighbour must drop by the prominence. The
            // end layers never count.
            if (s[i] > s[i - 1] && s[i] >= s[i + 1] && s[i] - Math.min(s[i - 1], s[i + 1]) >= prom) tiers++;
        }
        // 0 or 1 tier gives 0, 2 gives 0.33, 3 gives 0.67, 4 or more gives 1.
        return Math.max(0.0F, Math.min(1.0F, (tiers - 1) / 3.0F));
    }

    /**
     * Canopy radius at the vertical fraction {@code t} (0 = bottom, 1 = top), as given by
     * {@link DetectedTree#canopyRadiusAt(float)}.
     */
    static float canopyRadiusAt(DetectedTree tree, float t) {
        return tree.canopyRadiusAt(t);
    }

}
