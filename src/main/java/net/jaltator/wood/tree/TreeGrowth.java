package net.jaltator.wood.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.tree.DetectedTree.BranchSample;
import net.jaltator.wood.tree.DetectedTree.Role;
import net.jaltator.wood.tree.DetectedTree.TrunkArm;

/**
 * Procedural growth for detected trees: synthesizes the tree's
 * renewal instead of replaying it.
 *
 * Two stages, gated by growChance:
 *
 * 1. Spine: extrapolate the top trunk centerline with tapered,
 *    gently gnarled procedural TrunkArms (width tapering, floored
 *    at WoodShapeParams.branchTip) and grow the canopy top
 *    (canopyTopYGrown) to match.
 *
 * 2. Canopy scaffold (when a canopyProfile exists): procedural limb
 *    systems grow from the spine and from the schema's measured
 *    branches into the crown volume; fractal children shoot off
 *    mid-limb. Every limb leaves ProcSegments down to the tip.
 */
final class TreeGrowth {

    /**
     * This is the golden angle in radians, about 137.5 degrees. Successive bases step by it, so
     * their azimuths never line up.
     */
    private static final float GOLDEN_ANGLE = 2.399963F;

    /** Total segment budget shared among the scaffold's limb starts. */
    private static final int MAX_SCAFFOLD_SEGMENTS = 600;

    private TreeGrowth() {}

    static void generateGrowth(DetectedTree tree, LevelReader level) {
        if (!GrowthParams.growthEnabled || tree.stump.isEmpty()) return;

        // Every random draw below is salted from this first stump position.
        long seed = tree.stump.iterator().next().asLong();
        if (TreeScanUtil.rand01(seed, 0, 99) >= GrowthParams.growChance) return;

        // --- Spine: extrapolate the topmost trunk arm upward.
        TrunkArm top = null;
        for (TrunkArm a : tree.trunkArms) {
            if (top == null || a.y > top.y) top = a;
        }
        if (top == null) return;

        // Example: trunkHeight 10 with a drawn share of 0.3 gives 3. At reg 0.5 that becomes
        // round(3 * 1.3) = 4.
        int nFull = Math.round(
            TreeScanUtil.range(seed, 0, 0, GrowthParams.heightPctMin,
                GrowthParams.heightPctMax) * tree.trunkHeight);
        // trees with regular canopies grow taller
        float reg = tree.canopyRegularity;
        nFull = Math.round(nFull * (1f + reg * 0.6f));
        if (nFull < 1) return;

        // the crown grows with the extrapolated height, less so for
        // regular canopies
        float g = (float) (tree.trunkHeight + nFull)
            / Math.max(1, tree.trunkHeight);
        // Example: trunkHeight 10 and nFull 4 give g = 1.4. With reg 0.5 the factor is 1.2, and
        // with reg 1 the crown does not scale.
        tree.canopyGrowFactor = 1f + (g - 1f) * (1f - reg);

        // nFull scales the crown; only n of those blocks become new trunk arms, and at least one
        // is always added.
        int n = Math.max(1, Math.round(nFull * GrowthParams.trunkGrowthShare));

        // recent drift of the trunk chain (up to six arms down from
        // the top, following the heaviest parent) and its average
        // rate of turn: a drifting trunk keeps curving along the turn
        List<TrunkArm> chain = new ArrayList<>();
        TrunkArm c = top;
        while (c != null && chain.size() < 6) {
            chain.add(c);
            TrunkArm next = null;
            for (TrunkArm par : c.parents)
                if (next == null || par.carried > next.carried) next = par;
            c = next;
        }
        float driftLen = 0f;
        int driftN = 0;
        float rotSumX = 0f, rotSumZ = 0f; // average rate of turn
        int rotN = 0;
        float prevAng = Float.NaN;
        for (int j = chain.size() - 1; j >= 1; j--) {
            TrunkArm lo = chain.get(j), hi = chain.get(j - 1);
            // Flooring dy at 1 keeps two arms at the same height from dividing by zero. Drift is
            // measured per block of height.
            float dy = Math.max(1, hi.y - lo.y);
            float ddx = (hi.cx - lo.cx) / dy, ddz = (hi.cz - lo.cz) / dy;
            float dlen = (float) Math.sqrt(ddx * ddx + ddz * ddz);
            driftLen += dlen;
            driftN++;
            if (dlen > 0.03f) {
                float ang = (float) Math.atan2(ddz, ddx);
                if (!Float.isNaN(prevAng)) {
                    float d = TreeScanUtil.wrapAngle(ang - prevAng);
                    // Turns are summed as unit vectors, and the mean is taken with atan2. This
                    // averages across the ±π wrap without a jump.
                    rotSumX += (float) Math.cos(d);
                    rotSumZ += (float) Math.sin(d);
                    rotN++;
                }
                prevAng = ang;
            } else {
                // A near-vertical segment has no reliable heading, so the turn chain restarts. A
                // turn is only measured between two adjacent leaning segments.
                prevAng = Float.NaN;
            }
        }
        driftLen = driftN > 0 ? driftLen / driftN : 0f;
        float driftRot = rotN > 0 ? (float) Math.atan2(rotSumZ, rotSumX) : 0f;
        // only irregular canopies whose top segment shows a measurable
        // lean keep drifting
        boolean drifts = !Float.isNaN(prevAng) && driftLen >= 0.02f
            && reg < 0.35f;

        float newTopY = Float.isNaN(tree.canopyTopY)
            ? top.y + n : Math.max(tree.canopyTopY, top.y + n);
        if (!Float.isNaN(tree.canopyTopY)) {
            tree.canopyTopYGrown = newTopY;
        }

        // base width: the top arm's override, else derived from its
        // carried load
        float w0 = top.widthOverride >= 0 ? top.widthOverride
            : WoodShapeParams.widthForTrunk(top.half, top.carried, tree.carriedTotal);
        TrunkArm prev = top;
        float cx = top.cx, cz = top.cz;
        // The shoot starts on the top segment's heading and turns by driftRot every block, so a
        // curving trunk keeps curving.
        float travAng = drifts ? prevAng : 0f; // the new shoot heads where the trunk heads
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            if (drifts) {
                travAng += driftRot;
                cx += (float) Math.cos(travAng) * driftLen;
                cz += (float) Math.sin(travAng) * driftLen;
            }
            // small random jitter, less for regular canopies
            float gnarl = 0.12f * (1f - reg);
            // Jitter accumulates as a random walk of up to ±0.06 per block at reg 0, and none at
            // reg 1.
            cx += (TreeScanUtil.rand01(seed, i, 1) - 0.5f) * gnarl;
            cz += (TreeScanUtil.rand01(seed, i, 2) - 0.5f) * gnarl;

            // Every new arm reuses the top arm's rep and carried load, one arm per block above
            // top.y.
            TrunkArm arm = new TrunkArm(top.rep, top.y + i, cx, cz, top.carried);
            arm.half = top.half;
            // Example: w0 0.5 with heightTaper 0.6 and n 4 gives 0.35 at i 2. The width never
            // drops below branchTip.
            arm.widthOverride = Math.max(WoodShapeParams.branchTip,
                w0 * (1f - GrowthParams.heightTaper * t));
            arm.procAdded = true;
            arm.parents.add(prev);
            tree.trunkArms.add(arm);
            prev = arm;
        }

        if (GrowthParams.scaffoldEnabled) {
            generateCanopyScaffold(tree, level, seed, top, n);
        }
    }

    /** Bubble-shell scale for a limb tier: tier 0 uses
     *  scaffoldFirstShell, deeper tiers rise toward the full shell. */
    private static float shellForTier(int tier, int gens) {
        // Example: with gens 3, tier 1 sits halfway between first and 1, and tier 2 reaches 1.
        // With gens 1 or less, tier 0 stays at first.
        float first = TreeScanUtil.clamp01(GrowthParams.scaffoldFirstShell);
        return first + (1f - first)
            * TreeScanUtil.clamp01((float) tier / Math.max(1, gens - 1));
    }

    /**
     * Build procedural limb systems in the crown: the schema's
     * measured branches are regrown, and further limbs spring from
     * spine arms picked by the canopy radius at their height. Every
     * segment leaves a ProcSegment.
     */
    private static void generateCanopyScaffold(DetectedTree tree, LevelReader level,
                                               long seed, TrunkArm top, int nAdded) {
        if (tree.canopyProfile == null || tree.trunkArms.isEmpty()) return;
        // the heaviest trunk arm per height forms the spine
        Map<Integer, TrunkArm> spineByY = new HashMap<>();
        for (TrunkArm a : tree.trunkArms) {
            TrunkArm cur = spineByY.get(a.y);
            if (cur == null || a.carried > cur.carried) spineByY.put(a.y, a);
        }

        float canopyBase = Float.isNaN(tree.canopyBaseY) ? top.y - 2 : tree.canopyBaseY;
        int baseY = Math.round(canopyBase);
        int topY = top.y + nAdded;
        float span = Math.max(1e-3f, tree.canopyTopYGrown - canopyBase);

        List<TrunkArm> eligible = new ArrayList<>();
        List<Float> weight = new ArrayList<>();
        float totalW = 0f;
        for (int y = baseY; y <= topY; y++) {
            TrunkArm arm = spineByY.get(y);
            if (arm == null) continue;
            float t = (y + 0.5f - canopyBase) / span;
            float r = TreeMeasures.canopyRadiusAt(tree, TreeScanUtil.clamp01(t));
            if (r < 1f) continue;
            eligible.add(arm);
            totalW += r;
            // weight holds running totals of the radii, so the pick below finds the first arm
            // whose cumulative radius reaches the target.
            weight.add(totalW);
        }
        if (eligible.isEmpty()) return;

        int bases = TreeScanUtil.randInt(seed, 71, 0,
            GrowthParams.scaffoldCountMin, GrowthParams.scaffoldCountMax);
        if (bases <= 0) return;
        if (!Float.isNaN(tree.canopyTopY)) {
            float spanBase = Math.max(1e-3f, tree.canopyTopY - canopyBase);
            // More bases as the span grows, from 1x to 2.5x. Example: span 12 over spanBase 8
            // turns 4 bases into 6.
            bases = Math.round(bases * Math.max(1f, Math.min(2.5f, span / spanBase)));
        }
        int gens = TreeScanUtil.randInt(seed, 72, 0,
            GrowthParams.scaffoldGenMin, GrowthParams.scaffoldGenMax);
        float cascade = TreeScanUtil.range(seed, 76, 0,
            GrowthParams.scaffoldCascadeMin, GrowthParams.scaffoldCascadeMax);
        float diry = Math.max(-0.9f, Math.min(0.3f, tree.canopyDroop * 0.5f));
        // per-start share of the segment budget
        int perStart = Math.max(16, MAX_SCAFFOLD_SEGMENTS
            / Math.max(1, bases + tree.branchSchema.size()));

        // rebuild the schema's real branches along their measured
        // direction
        int ti = 0; // per-branch salt offset
        for (BranchSample s : tree.branchSchema) {
            ti++;
            // no tracked tip: spring from the nearest spine arm within
            // five blocks of the branch's base height
            if (s.tipPos() == null) {
                TrunkArm arm = spineByY.get(s.baseY());
                // The lower height is tried before the upper one at each distance.
                for (int dy = 1; dy < 6 && arm == null; dy++) {
                    arm = spineByY.get(s.baseY() - dy);
                    if (arm == null) arm = spineByY.get(s.baseY() + dy);
                }
                if (arm == null) continue;
                float tt = TreeScanUtil.clamp01(
                    (s.baseY() + 0.5f - canopyBase) / span);
                float targetLen = Float.isNaN(s.lenRatio())
                    ? s.length()
                    : s.lenRatio() * TreeMeasures.canopyRadiusAt(tree, tt);
                if (targetLen < 0.5f) continue;
                float wArm = arm.widthOverride >= 0 ? arm.widthOverride
                    : WoodShapeParams.widthForTrunk(arm.half, arm.carried, tree.carriedTotal);
                growLimb(tree, arm.rep, level.getBlockState(arm.rep),
                    arm.cx, arm.cz, arm.cx, arm.y + 0.5f, arm.cz,
                    s.tipDirX(), s.tipDirY(), s.tipDirZ(),
                    Math.max(0.12f, wArm * 0.5f), 0, gens, 1f, cascade, targetLen,
                    new int[] { perStart }, seed, 8300 + ti * 17);
                continue;
            }
            // tracked tip: extend from the tip, only by the shortfall
            // to the length ratio's target
            BlockPos tip = s.tipPos();
            TrunkArm ax = spineByY.get(tip.getY());
            // nearest spine arm within five blocks of the tip's height
            // gives the crown axis
            for (int dy = 1; dy < 6 && ax == null; dy++) {
                ax = spineByY.get(tip.getY() - dy);
                if (ax == null) ax = spineByY.get(tip.getY() + dy);
            }
            float axX = ax != null ? ax.cx : tip.getX() + 0.5f;
            float axZ = ax != null ? ax.cz : tip.getZ() + 0.5f;
            // width from the branch's own carried load
            float tThick = Math.max(0.1f, WoodShapeParams.widthFor(tree.trunkBaseHalf,
                tree.carried.getOrDefault(tip, 1), tree.carriedTotal));
            // measured branch: grow secondary shoots along it
            if (GrowthParams.ramureEnabled)
                growSecondaryRamure(tree, level, tip, axX, axZ, gens, cascade,
                    new int[] { perStart }, seed, 9100 + ti * 23);
            float extraLen = Float.POSITIVE_INFINITY; // no length ratio: unbounded
            if (!Float.isNaN(s.lenRatio())) {
                float tt = TreeScanUtil.clamp01(
                    (tip.getY() + 0.5f - canopyBase) / span);
                float target = s.lenRatio() * TreeMeasures.canopyRadiusAt(tree, tt);
                // Example: a target of 5 with a measured length of 3 adds 2 blocks. Anything under
                // 0.5 is skipped.
                extraLen = target - s.length();
                if (extraLen < 0.5f) continue; // already long enough
            }
            // grow from the branch's own tip along its tracked exit
            // direction
            growLimb(tree, tip, level.getBlockState(tip), axX, axZ,
                tip.getX() + 0.5f, tip.getY() + 0.5f, tip.getZ() + 0.5f,
                s.tipDirX(), s.tipDirY(), s.tipDirZ(),
                tThick, 1, gens, cascade, cascade, extraLen,
                new int[] { perStart }, seed, 7900 + ti * 17);
        }

        for (int b = 0; b < bases; b++) {
            // Stratified pick: base b draws its target from [b/bases, (b+0.9)/bases] of totalW, so
            // the bases spread along the spine, with wide-crown heights picked more often. With
            // bases 4 and totalW 20, base 1 lands in [5, 9.5].
            float target = (b + TreeScanUtil.rand01(seed, 73, b) * 0.9f)
                / bases * totalW;
            int idx = 0;
            while (idx < weight.size() - 1 && weight.get(idx) < target) idx++;
            TrunkArm arm = eligible.get(idx);

            float az = b * GOLDEN_ANGLE
                + (TreeScanUtil.rand01(seed, 74, b) - 0.5f) * 0.8f;
            float el = Math.max(-0.9f, Math.min(0.9f, diry
                + (TreeScanUtil.rand01(seed, 75, b) - 0.5f) * 0.5f));
            // limb width: half the spine arm's width
            float wArm = arm.widthOverride >= 0 ? arm.widthOverride
                : WoodShapeParams.widthForTrunk(arm.half, arm.carried, tree.carriedTotal);
            // ce keeps the heading at unit length for any elevation.
            float ce = (float) Math.sqrt(Math.max(0f, 1f - el * el));
            growLimb(tree, arm.rep, level.getBlockState(arm.rep),
                arm.cx, arm.cz, arm.cx, arm.y + 0.5f, arm.cz,
                (float) Math.cos(az) * ce, el, (float) Math.sin(az) * ce,
                Math.max(0.12f, wArm * 0.5f),
                0, gens, 1f, cascade, Float.POSITIVE_INFINITY, new int[] { perStart },
                seed, 7100 + b * 31);
        }
    }

    /** Branch ramure: secondary shoots off a measured branch's outer
     *  two thirds, alternating sides, thinner than the parent. */
    private static void growSecondaryRamure(DetectedTree tree, LevelReader level,
                                            BlockPos tip, float axisX, float axisZ,
                                            int gens, float cascade, int[] budget,
                                            long seed, int salt) {
        List<BlockPos> path = new ArrayList<>();
        BlockPos c = tip;
        // Walks from the tip toward the root for at most 64 blocks while the role stays a branch
        // role. Erased blocks are passed through but not kept.
        while (c != null && path.size() < 64) {
            Role r = tree.roles.get(c);
            if (r != Role.BRANCH && r != Role.BRANCH_TIP) break;
            if (!tree.erased.contains(c)) path.add(c);
            c = tree.parent.get(c);
        }
        if (path.size() < 3) return; // the branch isn't long enough to carry one
        Collections.reverse(path); // root -> tip
        // Example: a 9-block path at ramurePerBlock 0.25 gives 2 shoots. With first 3 and
        // spanNodes 5, they land at nodes 3 and 8.
        int kids = Math.max(1, Math.round(path.size() * GrowthParams.ramurePerBlock));
        int first = Math.max(1, path.size() / 3); // skip the springing end
        int spanNodes = Math.max(0, (path.size() - 1) - first);
        for (int k = 0; k < kids; k++) {
            int idx = Math.min(path.size() - 1, first
                + (kids <= 1 ? spanNodes / 2 : Math.round((float) k * spanNodes / Math.max(1, kids - 1))));
            BlockPos node = path.get(idx);
            BlockPos before = path.get(Math.max(0, idx - 1));
            BlockPos after = path.get(Math.min(path.size() - 1, idx + 1));
            float dx = after.getX() - before.getX(), dy = after.getY() - before.getY(),
                  dz = after.getZ() - before.getZ();
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // split off the parent's own heading to one side
            float ang = (dx * dx + dz * dz < 1e-6f)
                ? TreeScanUtil.rand01(seed, salt, 300 + k) * 6.2831855f
                : (float) Math.atan2(dz, dx);
            float dev = (float) Math.toRadians(30f + 25f * TreeScanUtil.rand01(seed, salt, 200 + k));
            // Even shoots turn one way and odd shoots the other, by 30 to 55 degrees.
            float a = ang + (k % 2 == 0 ? dev : -dev);
            float el = Math.max(-0.9f, Math.min(0.9f,
                (dl > 1e-3f ? dy / dl : 0f) + (TreeScanUtil.rand01(seed, salt, 400 + k) - 0.45f) * 0.6f));
            float ce = (float) Math.sqrt(Math.max(0f, 1f - el * el));
            // the ramure is narrower than the branch it springs from
            float thick = Math.max(0.08f, WoodShapeParams.widthFor(
                tree.trunkBaseHalf, tree.carried.getOrDefault(node, 1), tree.carriedTotal) * 0.6f);
            growLimb(tree, node, level.getBlockState(node), axisX, axisZ,
                node.getX() + 0.5f, node.getY() + 0.5f, node.getZ() + 0.5f,
                (float) Math.cos(a) * ce, el, (float) Math.sin(a) * ce,
                thick, 1, gens, cascade, cascade, Float.POSITIVE_INFINITY, budget, seed, salt * 31 + k + 7);
        }
    }

    /** Shared limb growth: one FK chain springs from a point,
     *  wriggling and clamped into the crown volume, with fractal
     *  children along the chain. Every segment leaves a ProcSegment
     *  tied to the source block. */
    private static void growLimb(DetectedTree tree, BlockPos src, BlockState srcState,
                                 float axisX, float axisZ, float x, float y, float z,
                                 float vx, float vy, float vz,
                                 float thickCap, int tier, int gens, float lenScale,
                                 float cascade, float maxLen, int[] budget, long seed, int salt) {
        float dl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (dl < 1e-4f) return;
        vx /= dl;
        vy /= dl;
        vz /= dl;

        int segs = TreeScanUtil.randInt(seed, salt, 1,
            GrowthParams.scaffoldSegsMin, GrowthParams.scaffoldSegsMax);
        if (segs < 1) return;

        float avgSeg = 0.5f * (GrowthParams.scaffoldSegLenMin + GrowthParams.scaffoldSegLenMax) * lenScale;
        float targetLen = segs * avgSeg;
        // skip limbs too short to draw
        if (targetLen < 0.5f) return;

        // Thickness is capped by thickCap and by a tenth of the expected length. Example: 5
        // segments averaging 1.2 give 6, so the cap is 0.6. The floor is 0.06.
        float thick = Math.max(0.06f, Math.min(thickCap, targetLen * 0.1f));
        // random slack on the shell radius
        float bubbleScale = shellForTier(tier, gens)
            * (1f + (TreeScanUtil.rand01(seed, salt, 3) - 0.5f) * GrowthParams.scaffoldSlack);
        float span = Math.max(1e-3f, tree.canopyTopYGrown - tree.canopyBaseY);

        // Node 0 is the start, and node s+1 is the end of segment s. nang keeps the heading there,
        // which children read.
        float[] nx = new float[segs + 1], ny = new float[segs + 1],
            nz = new float[segs + 1], nang = new float[segs + 1];
        nx[0] = x;
        ny[0] = y;
        nz[0] = z;
        nang[0] = (float) Math.atan2(vz, vx);

        float px = x, py = y, pz = z;
        float traveled = 0f;
        // cap travel relative to the crown radius at the start height
        float maxTravel = 2f * TreeMeasures.canopyRadiusAt(tree,
            TreeScanUtil.clamp01((y - tree.canopyBaseY) / span)) * bubbleScale + 1.5f;
        int last = 0;
        // traveled adds the drawn segLen even when clamping shortened the segment.
        for (int s = 0; s < segs && budget[0] > 0 && traveled < maxTravel && traveled < maxLen; s++) {
            float segLen = TreeScanUtil.range(seed, salt, 10 + s,
                GrowthParams.scaffoldSegLenMin, GrowthParams.scaffoldSegLenMax) * lenScale;

            // FK wriggle: yaw the heading, jitter the elevation a little
            float dn = (TreeScanUtil.rand01(seed, salt, 40 + s) - 0.5f) * GrowthParams.branchGnarl;
            // This rotates the heading about the vertical axis and keeps its horizontal length.
            float cs = (float) Math.cos(dn), sn = (float) Math.sin(dn);
            float rvx = vx * cs - vz * sn;
            float rvz = vx * sn + vz * cs;
            vx = rvx;
            vz = rvz;
            vy += (TreeScanUtil.rand01(seed, salt, 70 + s) - 0.5f) * GrowthParams.branchGnarl * 0.3f;
            // damp the climb once the limb has risen steeply relative
            // to its travel, so it fans outward
            if (vy > 0f && py - y > 0.4f * Math.max(1f, traveled))
                vy *= 0.25f;
            float l = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (l < 1e-4f) break;
            vx /= l;
            vy /= l;
            vz /= l;

            float ex = px + vx * segLen;
            float ey = py + vy * segLen;
            float ez = pz + vz * segLen;

            // clamp horizontally to the crown shell
            float t = TreeScanUtil.clamp01((ey - tree.canopyBaseY) / span);
            float dx = ex - axisX;
            float dz = ez - axisZ;
            float d = (float) Math.sqrt(dx * dx + dz * dz);
            float maxR = TreeMeasures.canopyRadiusAt(tree, t) * bubbleScale;
            boolean atShell = d > maxR;
            if (atShell) {
                // This pulls the end radially back onto the shell around the crown axis, leaving
                // its height as drawn.
                float k = maxR / Math.max(1e-3f, d);
                ex = axisX + dx * k;
                ez = axisZ + dz * k;
                // stop if clamping left almost no segment
                float ddx = ex - px, ddy = ey - py, ddz = ez - pz;
                // The cutoff is 0.05 blocks, compared squared.
                if (ddx * ddx + ddy * ddy + ddz * ddz < 0.0025000002f) break;
            }

            // stay within the crown's vertical extent
            if (ey < tree.canopyBaseY - 1.5f || ey > tree.canopyTopYGrown + 1f)
                break;

            float r = Math.max(0.05f, thick * (1f - GrowthParams.branchTaper * ((float) s / segs)));
            tree.procSegments.add(new DetectedTree.ProcSegment(
                src, srcState, px, py, pz, ex, ey, ez, r, false, true, s == segs - 1));
            budget[0]--;
            traveled += segLen;
            px = ex;
            py = ey;
            pz = ez;
            last = s + 1;
            nx[last] = px;
            ny[last] = py;
            nz[last] = pz;
            nang[last] = (float) Math.atan2(vz, vx);

            // The clamped segment is still recorded before stopping.
            if (atShell) break; // wall hit is the final word
        }

        // Children need at least two drawn segments, a generation left, and budget.
        if (last < 2 || tier + 1 >= gens || budget[0] <= 0) return;
        int kids = TreeScanUtil.randInt(seed, salt, 5,
            GrowthParams.scaffoldChildMin, GrowthParams.scaffoldChildMax);
        if (kids <= 0) return;
        // Example: last 6 gives firstNode 3 and spanNodes 3, so two children land at nodes 3 and
        // 6.
        int firstNode = Math.max(1, last / 3 + 1);
        int spanNodes = Math.max(0, last - firstNode);
        for (int k = 0; k < kids; k++) {
            // spread splits along the parent
            int node = firstNode + (kids <= 1 ? spanNodes / 2
                : Math.round((float) k * spanNodes / (kids - 1)));
            node = Math.min(node, last);
            float dev = (float) Math.toRadians(30f + 25f * TreeScanUtil.rand01(seed, salt, 200 + k));
            float sign = (k % 2 == 0) ? 1f : -1f;
            float a = nang[node] + sign * dev;
            // children get a random, slightly upward-biased elevation
            float childEl = (TreeScanUtil.rand01(seed, salt, 400 + k) - 0.4f) * 0.7f;
            float cce = (float) Math.sqrt(Math.max(0f, 1f - childEl * childEl));
            // Children keep the limb's source block and shrink lenScale by cascade each tier.
            // Recursion depth is bounded by gens.
            growLimb(tree, src, srcState, axisX, axisZ,
                nx[node], ny[node], nz[node],
                (float) Math.cos(a) * cce, childEl, (float) Math.sin(a) * cce,
                thick * 0.85f, tier + 1, gens, lenScale * cascade, cascade,
                Float.POSITIVE_INFINITY,
                budget, seed, salt * 31 + k + 11);
        }
    }

}
