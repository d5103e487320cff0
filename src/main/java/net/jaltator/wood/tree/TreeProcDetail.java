/*
 * Builds procedural root and trunk-protrusion geometry for a detected tree and appends it as
 * ProcSegment records to tree.procSegments; neither entry point removes earlier entries.
 * generateRoots averages the stump footprint into a centre and a position-hashed seed, may add a
 * downward shaft, then fans main roots around the centre and hands each to growRootTier, which
 * walks tapered segments and recurses for child tiers. generateProtrusions picks trunk arms clear
 * of branch junctions, thins them with a density accumulator, and growStub emits a two-segment
 * stub for each pick. All randomness is drawn from TreeScanUtil by seed and salt, so the same tree
 * and ProcParams yield the same segments.
 */
package net.jaltator.wood.tree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.WoodScanPerf;

/**
 * Procedural detail geometry layered on the detected wood volumes at scan
 * time: roots splaying off the stump and trunk protrusions. Both write
 * {@link DetectedTree#procSegments}.
 * <p>
 * Shared shape recipe: segment walks steered by seeded randomness and
 * gravity, roots attaching toward neighbouring solids, segments tapered.
 */
final class TreeProcDetail {

    /**
     * Per-axis weight of the unit direction toward solid terrain added to a buttress heading
     * before renormalising, so a root bends toward an anchor rather than snapping to it.
     */
    private static final float ROOT_STEER = 0.8f;

    private TreeProcDetail() {}

    // ------------------------------------------------------------- ROOTS

    static void generateRoots(DetectedTree tree, LevelReader level) {
        // Returns with no segments when roots are off, the stump is empty or no tier is allowed.
        if (!ProcParams.rootsEnabled || tree.stump.isEmpty() || ProcParams.rootTiers <= 0) return;

        // Sums block centres (+0.5) to find the footprint centre; stump blocks at x 10 and 11 give
        // cx = (10.5 + 11.5) / 2 = 11.0.
        double sx = 0, sz = 0;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos p : tree.stump) {
            sx += p.getX() + 0.5;
            sz += p.getZ() + 0.5;
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        float cx = (float) (sx / tree.stump.size());
        float cz = (float) (sz / tree.stump.size());
        // Every root segment carries this first stump block and its state; which block it is
        // depends on the set's iteration order.
        BlockPos src = tree.stump.iterator().next();
        BlockState srcState = level.getBlockState(src);
        // Root vertices are clamped to at most one block above the stump top.
        float capY = maxY + 1f;
        // Hashes the centre column and lowest stump Y, so the same stump always yields the same
        // seed and thus the same roots.
        long seed = (long) Math.floor(cx) * 73856093L ^ ((long) minY * 19349663L) ^ (long) Math.floor(cz) * 83492791L;

        // Custom extend-down tier: a short vertical shaft below the stump that
        // bulges into the roots, dropping their effective origin.
        float attachY = minY + 0.5f;
        // A result of 0 skips the shaft, and roots attach at the stump bottom's mid-height.
        int extend = TreeScanUtil.randInt(seed, 0, 7, ProcParams.stumpExtendMin, ProcParams.stumpExtendMax);
        if (extend > 0) {
            float bottom = minY - extend;
            tree.procSegments.add(new DetectedTree.ProcSegment(src, srcState,
                    cx, minY + 0.5f, cz, cx, bottom, cz, tree.trunkBaseHalf, false, false, false));
            // With minY 64 and extend 2 the shaft ends at 62 and roots start at 62.4, just above
            // the shaft tip.
            attachY = bottom + 0.4f;
        }

        // Scale-normalized count: bushes sprout few short roots, canopies many long.
        float sizeF = ProcParams.rootSizeRef <= 0 ? 1f
                : TreeScanUtil.clamp01(tree.trunkHeight / ProcParams.rootSizeRef);
        // The drawn count is scaled by trunk size and rounded, so 6 roots at sizeF 0.5 becomes 3,
        // and a small enough sizeF rounds to 0 and emits no main roots.
        int mainN = Math.round(TreeScanUtil.randInt(seed, 1, 0, ProcParams.mainCountMin, ProcParams.mainCountMax)
                * sizeF);
        float rot = (float) Math.toRadians(ProcParams.rootRotation);
        float base0 = tree.trunkBaseHalf;
        // On a big stump, seat roots on the footprint edge and cap their size
        // by the edge spacing so neighbouring roots don't fuse into a blob.
        boolean giant = TreeScanner.minSide(tree.stump) >= TreeScanner.GIANT_STUMP_SIDE;
        java.util.Set<Long> footprint = null;
        if (giant) {
            footprint = new java.util.HashSet<>();
            for (BlockPos p : tree.stump) footprint.add(column(p.getX(), p.getZ()));
        }
        // Caps root thickness at half the arc spacing on a circle of radius trunkBaseHalf: radius
        // 2 with 4 roots gives π·2/4 ≈ 1.57; -1 means no cap.
        float maxThick = giant ? (float) (Math.PI * tree.trunkBaseHalf / Math.max(1, mainN)) : -1f;

        for (int i = 0; i < mainN; i++) {
            // Roots are spread evenly around the circle, then offset by the configured rotation
            // and jittered by up to ±0.25 rad.
            float ang = (float) (2 * Math.PI * i / Math.max(1, mainN));
            float dir = rot + ang + (TreeScanUtil.rand01(seed, i, 2) - 0.5f) * 0.5f;
            float ox = cx, oz = cz;
            if (footprint != null) {
                // Seat the root at the edge: cast from the centre outward until
                // the footprint runs out, back off a touch, then descend.
                float d = exitDistance(footprint, cx, cz, dir);
                ox = cx + (float) Math.cos(dir) * d;
                oz = cz + (float) Math.sin(dir) * d;
            }
            // The salt i * 9173 + 1 gives each main root its own random stream under the shared
            // seed.
            growRootTier(tree, level, src, srcState, ox, attachY, oz, dir, 0, capY, base0, sizeF, seed, i * 9173 + 1, maxThick);
        }
    }

    private static long column(int x, int z) {
        // Packs x into the high 32 bits and z into the low; masking z keeps a negative z from
        // sign-extending over x.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Distance from the footprint centre to just inside its edge along {@code ang}. */
    private static float exitDistance(java.util.Set<Long> footprint, float cx, float cz, float ang) {
        // Marches outward in 0.25 steps up to 12; if the first missing column is met at d 2.0, it
        // returns 1.4, and a ray still inside at 12 returns 0, placing the root at the centre.
        float dx = (float) Math.cos(ang), dz = (float) Math.sin(ang);
        float d = 0.25f;
        while (d <= 12f) {
            int x = net.minecraft.util.Mth.floor(cx + dx * d);
            int z = net.minecraft.util.Mth.floor(cz + dz * d);
            if (!footprint.contains(column(x, z))) return Math.max(0f, d - 0.6f);
            d += 0.25f;
        }
        return 0f;
    }

    private static void growRootTier(DetectedTree tree, LevelReader level, BlockPos src, BlockState srcState,
                                     float x, float y, float z, float ang, int tier, float capY,
                                     float base0, float sizeF, long seed, int salt, float maxThick) {
        // Length and thickness shrink geometrically per tier; falloff 0.5 gives tier 2 a quarter
        // of tier 0.
        float lenFall = (float) Math.pow(ProcParams.rootLenFalloff, tier);
        float thickFall = (float) Math.pow(ProcParams.rootThickFalloff, tier);
        float len = TreeScanUtil.range(seed, salt, 0, ProcParams.lenMin, ProcParams.lenMax) * lenFall * (0.4f + 0.6f * sizeF);
        // Size scales length by 0.4 to 1 and thickness by 0.5 to 1, and thickness never drops
        // below 0.1.
        float thick = Math.max(0.1f, base0 * TreeScanUtil.range(seed, salt, 1, ProcParams.thickMin, ProcParams.thickMax) * thickFall * (0.5f + 0.5f * sizeF));
        // The giant-stump cap is scaled by the same tier falloff, so child roots stay under it
        // too.
        if (maxThick > 0) thick = Math.min(thick, maxThick * thickFall);
        float dive = TreeScanUtil.range(seed, salt, 2, ProcParams.diveMin, ProcParams.diveMax);
        float noise = TreeScanUtil.range(seed, salt, 3, ProcParams.noiseMin, ProcParams.noiseMax);
        float taper = TreeScanUtil.range(seed, salt, 4, ProcParams.taperMin, ProcParams.taperMax);

        // On giant stumps segments are at least twice as long as thick; a length of 6 with a
        // target of 1.5 gives 4 steps of 1.5, and the step count is never below 2.
        float segTarget = maxThick > 0 ? Math.max(ProcParams.rootSegLen, 2f * thick) : ProcParams.rootSegLen;
        int steps = Math.max(2, Math.round(len / Math.max(0.2f, segTarget)));
        float segLen = len / steps;
        int free = Math.max(0, ProcParams.rootFreeSegments);
        int radius = Math.max(1, ProcParams.rootAttachRadius);
        float dvx = (float) Math.cos(ang), dvy = -dive, dvz = (float) Math.sin(ang);
        float px = x, py = y, pz = z, curAng = ang;
        // Stores each reached vertex and its heading so child tiers can branch from any node of
        // this walk.
        float[] nx = new float[steps + 1], ny = new float[steps + 1], nz = new float[steps + 1], nang = new float[steps + 1];
        nx[0] = x; ny[0] = y; nz[0] = z; nang[0] = ang;
        int last = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        for (int s = 0; s < steps; s++) {
            float t = (float) s / steps;
            float nxp, nyp, nzp;
            // The first rootFreeSegments steps follow an arc shaped by dive; later steps use the
            // gravity and terrain-seeking walk.
            if (s < free) {
                // Free span: the heading wanders and bends further downward along the walk.
                curAng += (TreeScanUtil.rand01(seed, salt, 10 + s) - 0.5f) * noise;
                // The downward share grows from dive toward 1 with t squared, plus a small noise
                // term, and the rest goes horizontal; a zero-length heading ends the walk early.
                float yf = TreeScanUtil.clamp01(dive + (1f - dive) * (t * t)
                        + (TreeScanUtil.rand01(seed, salt, 40 + s) - 0.5f) * noise * 0.3f);
                float hf = 1f - yf;
                float hx = (float) Math.cos(curAng) * hf, hz = (float) Math.sin(curAng) * hf, hy = -yf;
                float hl = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
                if (hl < 1e-4f) break;
                dvx = hx / hl; dvy = hy / hl; dvz = hz / hl;
                nxp = px + dvx * segLen; nyp = py + dvy * segLen; nzp = pz + dvz * segLen;
            } else {
                // Buttress walk: gravity pulls down with a slight wander; over a
                // void, steer toward nearby solid terrain (leaves never anchor a root).
                dvy -= ProcParams.rootGravity;
                // Rotates the horizontal heading about the vertical axis by a random angle within
                // ±noise/2, leaving its vertical part alone.
                float dn = (TreeScanUtil.rand01(seed, salt, 10 + s) - 0.5f) * noise;
                float cs = (float) Math.cos(dn), sn = (float) Math.sin(dn);
                float rvx = dvx * cs - dvz * sn, rvz = dvx * sn + dvz * cs;
                dvx = rvx; dvz = rvz;
                dvy += (TreeScanUtil.rand01(seed, salt, 40 + s) - 0.5f) * noise * 0.1f;
                // Only a tip in non-solid space looks for an anchor, so roots already in ground
                // keep their heading.
                if (!isSolidTerrain(level, m, (int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz))) {
                    float[] to = nearestSolidDir(level, m, px, py, pz, radius);
                    // Steering happens only with probability rootAttachChance, so some roots
                    // dangle over voids.
                    if (to != null && TreeScanUtil.rand01(seed, salt, 60 + s) < ProcParams.rootAttachChance) {
                        dvx += to[0] * ROOT_STEER; dvy += to[1] * ROOT_STEER; dvz += to[2] * ROOT_STEER;
                    }
                }
                float ml = (float) Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);
                if (ml < 1e-4f) break;
                nxp = px + dvx / ml * segLen; nyp = py + dvy / ml * segLen; nzp = pz + dvz / ml * segLen;
            }

            nyp = Math.min(nyp, capY);
            // Radius tapers linearly using the segment's start fraction, so the first segment has
            // full thickness and none goes below 0.06.
            float rr = Math.max(0.06f, thick * (1f - taper * t));
            WoodScanPerf.rootSegment(level);
            tree.procSegments.add(new DetectedTree.ProcSegment(src, srcState, px, py, pz, nxp, nyp, nzp, rr, false, false, false));
            px = nxp; py = nyp; pz = nzp;
            // last counts emitted segments, so an early break leaves children to branch only from
            // nodes actually reached.
            last = s + 1;
            nx[last] = px; ny[last] = py; nz[last] = pz; nang[last] = (float) Math.atan2(dvz, dvx);
        }

        // Child tiers need at least one emitted segment and a tier index below rootTiers, which
        // bounds recursion depth.
        if (last >= 1 && tier + 1 < ProcParams.rootTiers) {
            int childN = TreeScanUtil.randInt(seed, salt, 5, ProcParams.childCountMin, ProcParams.childCountMax);
            for (int c = 0; c < childN; c++) {
                // Picks a node from 1 to last, never the root's own start point; the min keeps the
                // index in range if rand01 can reach 1.
                int node = 1 + (int) (TreeScanUtil.rand01(seed, salt, 100 + c) * last);
                node = Math.min(node, last);
                float dev = (float) Math.toRadians(TreeScanUtil.range(seed, salt, 200 + c, ProcParams.branchAngleMin, ProcParams.branchAngleMax));
                float sign = TreeScanUtil.rand01(seed, salt, 300 + c) < 0.5f ? -1f : 1f;
                // The child heading deviates left or right of the parent node's heading, and salt
                // * 31 + c + 7 gives each child its own stream.
                growRootTier(tree, level, src, srcState, nx[node], ny[node], nz[node], nang[node] + sign * dev,
                        tier + 1, capY, base0, sizeF, seed, salt * 31 + c + 7, maxThick);
            }
        }
    }

    private static boolean isSolidTerrain(LevelReader level, BlockPos.MutableBlockPos m, int xi, int yi, int zi) {
        BlockState s = level.getBlockState(m.set(xi, yi, zi));
        // Terrain means an occluding block that is neither log nor leaf, so roots never anchor on
        // the tree itself.
        return s.canOcclude() && !TreeBlocks.isLog(s) && !TreeBlocks.isLeaf(s);
    }

    /** Direction (±X/±Y/±Z) toward the nearest occluding terrain within
     *  {@code radius} steps of the root tip, or null. */
    private static float[] nearestSolidDir(LevelReader level, BlockPos.MutableBlockPos m,
                                           float px, float py, float pz, int radius) {
        WoodScanPerf.solidProbe(level);
        // Leaves are not terrain, so a root never anchors on foliage.
        int xi = (int) Math.floor(px), yi = (int) Math.floor(py), zi = (int) Math.floor(pz);
        // Scans each of the six axes out to radius, stopping at the first solid hit; strict <
        // keeps the earliest direction in Direction.values() on ties.
        int bestD = Integer.MAX_VALUE;
        float bdx = 0, bdy = 0, bdz = 0;
        for (Direction d : Direction.values()) {
            for (int k = 1; k <= radius; k++) {
                if (isSolidTerrain(level, m, xi + d.getStepX() * k, yi + d.getStepY() * k, zi + d.getStepZ() * k)) {
                    if (k < bestD) { bestD = k; bdx = d.getStepX(); bdy = d.getStepY(); bdz = d.getStepZ(); }
                    break;
                }
            }
        }
        return bestD == Integer.MAX_VALUE ? null : new float[]{bdx, bdy, bdz};
    }

    // ------------------------------------------------- PROTRUSIONS

    static void generateProtrusions(DetectedTree tree, LevelReader level) {
        // Skips trees with protrusions off or no trunk arms.
        if (!ProcParams.protEnabled || tree.trunkArms.isEmpty()) return;

        // Y levels where branches leave the trunk; protrusions keep clear of these.
        java.util.Set<Integer> branchLevels = new java.util.HashSet<>();
        // Records a branch level at the Y of a branch block's parent when that parent belongs to a
        // trunk arm, meaning where the branch leaves the trunk.
        for (BlockPos p : tree.logs) {
            DetectedTree.Role r = tree.roles.get(p);
            if (r != DetectedTree.Role.BRANCH && r != DetectedTree.Role.BRANCH_TIP) continue;
            BlockPos par = tree.parent.get(p);
            if (par != null && tree.armOf.get(par) != null) branchLevels.add(par.getY());
        }

        // The lowest arm serves as the trunk base for the minimum-height test.
        int baseY = Integer.MAX_VALUE;
        for (DetectedTree.TrunkArm a : tree.trunkArms) baseY = Math.min(baseY, a.y);

        // Eligible arms, walked bottom-up so the density accumulator spaces them
        // evenly along the trunk.
        List<DetectedTree.TrunkArm> eligible = new ArrayList<>();
        for (DetectedTree.TrunkArm a : tree.trunkArms) {
            // Drops arms too close to the base or within protGapFromBranch levels of a branch
            // junction.
            if (a.y - baseY < ProcParams.protMinHeight) continue;
            if (nearLevel(branchLevels, a.y, ProcParams.protGapFromBranch)) continue;
            eligible.add(a);
        }
        eligible.sort(java.util.Comparator.comparingInt(a -> a.y));
        if (eligible.isEmpty()) return;

        // Starts the accumulator at a random phase; with density 0.4 and start 0.3 the arms reach
        // 0.7, 1.1 (emit), 0.5, 0.9, 1.3 (emit).
        float acc = TreeScanUtil.rand01(eligible.get(0).rep.asLong(), 0, 0);
        for (DetectedTree.TrunkArm arm : eligible) {
            acc += ProcParams.protDensity;
            if (acc < 1f) continue;
            acc -= 1f;

            long seed = arm.rep.asLong();
            // The stub's reach and thickness scale with this arm's trunk width.
            float w = WoodShapeParams.widthForTrunk(arm.half, arm.carried, tree.carriedTotal);
            BlockState armState = level.getBlockState(arm.rep);
            // Each selected arm sprouts a random count of stubs, each drawing its own angle and
            // shape with salt k.
            int n = TreeScanUtil.randInt(seed, 0, 1, ProcParams.protCountMin, ProcParams.protCountMax);
            for (int k = 0; k < n; k++) {
                float ang = TreeScanUtil.rand01(seed, k, 10) * (float) (2 * Math.PI);
                float pitch = (float) Math.toRadians(TreeScanUtil.range(seed, k, 20, ProcParams.protPitchMin, ProcParams.protPitchMax));
                float len = TreeScanUtil.range(seed, k, 30, ProcParams.protLenMin, ProcParams.protLenMax);
                float thick = Math.max(0.08f, w * TreeScanUtil.range(seed, k, 40, ProcParams.protThickMin, ProcParams.protThickMax));
                float noise = TreeScanUtil.range(seed, k, 50, ProcParams.protNoiseMin, ProcParams.protNoiseMax);
                float taper = TreeScanUtil.range(seed, k, 60, ProcParams.protTaperMin, ProcParams.protTaperMax);
                growStub(tree, arm.rep, armState, arm.cx, arm.y + 0.5f, arm.cz, ang, pitch, w, len, thick, noise, taper, seed, k);
            }
        }
    }

    private static void growStub(DetectedTree tree, BlockPos src, BlockState srcState,
                                 float cx, float cy, float cz, float ang, float pitch,
                                 float w, float len, float thick, float noise, float taper,
                                 long seed, int salt) {
        // Two segments from the trunk centre, spanning the trunk width plus the stub length.
        int steps = 2;
        // Starting at the arm centre, the stub spans the trunk width plus its own length, so it
        // clears the trunk surface.
        float total = w + len;
        float segLen = total / steps;
        float px = cx, py = cy, pz = cz, heading = ang, pit = pitch;
        for (int s = 0; s < steps; s++) {
            float t = (float) s / steps;
            heading += (TreeScanUtil.rand01(seed, salt, 70 + s) - 0.5f) * noise;
            pit += (TreeScanUtil.rand01(seed, salt, 80 + s) - 0.5f) * noise * 0.5f;
            // Heading and pitch give an already unit-length direction; the length check only
            // guards against degenerate values.
            float dx = (float) (Math.cos(heading) * Math.cos(pit));
            float dz = (float) (Math.sin(heading) * Math.cos(pit));
            float dy = (float) Math.sin(pit);
            float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (l < 1e-4f) break;
            dx /= l; dy /= l; dz /= l;
            float nxp = px + dx * segLen, nyp = py + dy * segLen, nzp = pz + dz * segLen;
            // Radius uses the start fraction, so the second segment is thinned by taper * 0.5, and
            // none goes below 0.05.
            float rr = Math.max(0.05f, thick * (1f - taper * t));
            tree.procSegments.add(new DetectedTree.ProcSegment(src, srcState,
                    px, py, pz, nxp, nyp, nzp, rr, s == steps - 1, false, false));
            px = nxp; py = nyp; pz = nzp;
        }
    }

    private static boolean nearLevel(java.util.Set<Integer> levels, int y, int gap) {
        // Checks every level from y - gap to y + gap inclusive; gap 0 checks y alone, and a
        // negative gap checks nothing.
        for (int d = -gap; d <= gap; d++) if (levels.contains(y + d)) return true;
        return false;
    }
}
