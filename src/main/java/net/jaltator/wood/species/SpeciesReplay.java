package net.jaltator.wood.species;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;

/**
 * Replays a species model's SHAPE onto a grown tree: the silhouette, branch
 * records and leaf tufts, all expressed as proportions of the tree.
 *
 * <p>
 * Writes the canopy, branch and foliage fields of the {@link DetectedTree};
 * the only world read is the leaf state taken from the tree's own leaves.
 */
public final class SpeciesReplay {
        private SpeciesReplay() {
        }

        /**
         * Replays a species model onto a grown tree, branches AND foliage included.
         */
        public static void apply(DetectedTree tree, SpeciesArchetype archetype, LevelReader level) {
                apply(tree, archetype, level, true);
        }

        /**
         * @param branches false to keep the tree's existing branches — shape and
         *                 foliage are still replayed
         */
        public static void apply(DetectedTree tree, SpeciesArchetype archetype, LevelReader level,
                        boolean branches) {
                // Without stump or logs there is nothing to anchor the replay. The non-empty stump
                // is also relied on below, when a stump position is taken with iterator().next().
                if (tree.stump.isEmpty() || tree.logs.isEmpty())
                        return;

                // the trunk is EVIDENCE: base and height are as grown, only the silhouette is
                // borrowed
                float baseY = Integer.MAX_VALUE;
                for (BlockPos p : tree.stump)
                        baseY = Math.min(baseY, p.getY());
                // Floored at 1 so the later divisions by height never divide by zero.
                float height = Math.max(1.0f, tree.trunkHeight);

                // the species' stump half-width replaces the grown one when it has one
                if (archetype.stumpHalf() > 0.0f)
                        tree.trunkBaseHalf = archetype.stumpHalf();

                // Order matters: refitBranchRatios reads the canopy frame that applySilhouette
                // just wrote. The branches added afterwards have no tip, so the refit would skip
                // them anyway.
                applySilhouette(tree, archetype, baseY, height);
                refitBranchRatios(tree);
                if (branches)
                        applyBranches(tree, archetype, baseY, height);
                applyFoliage(tree, archetype, level, baseY, height);
        }

        // ---- the silhouette -------------------------------------------------

        /**
         * Scales the species' silhouette onto the tree's height and sets the canopy
         * span: from the measured crown frame when the species has one, otherwise
         * from the first and last non-zero silhouette samples.
         */
        private static void applySilhouette(DetectedTree tree, SpeciesArchetype archetype, float baseY,
                        float height) {
                float[] rel = archetype.silhouette();
                // With no silhouette, the canopy frame and profile are left as grown.
                if (rel == null || rel.length == 0)
                        return;

                // MEASURED CROWN FRAME WINS: the species' crown base and top position the
                // canopy directly
                if (!Float.isNaN(archetype.crownBase()) && !Float.isNaN(archetype.crownTop())
                                && archetype.crownTop() - archetype.crownBase() > 0.001f) {
                        // Here the profile is the raw silhouette scaled by height, not resampled.
                        // With height 10 and rel[i] = 0.2, the radius is 2 blocks; a crownBase of
                        // 0.3 on baseY 64 gives canopyBaseY 67.
                        float[] profile = new float[rel.length];
                        for (int i = 0; i < profile.length; i++)
                                profile[i] = rel[i] * height;
                        tree.canopyProfile = profile;
                        tree.canopyBaseY = baseY + archetype.crownBase() * height;
                        tree.canopyTopY = baseY + archetype.crownTop() * height;
                        return;
                }

                // GEOMETRIC FRAME: the first and last non-zero samples stand in for the crown's
                // base and top, and the silhouette is resampled over that span
                int first = -1, last = -1;
                for (int i = 0; i < rel.length; i++)
                        if (rel[i] > 0.0f) {
                                first = first < 0 ? i : first;
                                last = i;
                        }
                if (first < 0)
                        return;
                // Worked example: 11 samples, non-zero from index 2 to 8, give tMin 0.2 and tMax
                // 0.8.
                float tMin = first / (float) (rel.length - 1);
                float tMax = last / (float) (rel.length - 1);
                if (tMax - tMin < 0.001f)
                        tMax = Math.min(1.0f, tMin + 1.0f / (rel.length - 1)); // a single sample still gets a span

                float[] profile = new float[rel.length];
                for (int i = 0; i < profile.length; i++) {
                        // The profile keeps rel.length samples, but they now span only tMin..tMax,
                        // both ends inclusive.
                        float t = tMin + (tMax - tMin) * i / (profile.length - 1.0f);
                        profile[i] = archetype.silhouetteAt(t) * height;
                }
                tree.canopyProfile = profile;
                tree.canopyBaseY = baseY + tMin * height;
                tree.canopyTopY = baseY + tMax * height;
        }

        /**
         * Rebinds each recorded branch's length ratio against the replayed canopy
         * radius at its tip's height.
         */
        private static void refitBranchRatios(DetectedTree tree) {
                if (tree.canopyProfile == null)
                        return;
                // Floored so a collapsed frame cannot divide by zero.
                float span = Math.max(1e-3f, tree.canopyTopY - tree.canopyBaseY);
                for (int i = 0; i < tree.branchSchema.size(); i++) {
                        DetectedTree.BranchSample s = tree.branchSchema.get(i);
                        // Branches with no tip, or with no ratio yet, are left untouched.
                        if (s.tipPos() == null || Float.isNaN(s.lenRatio()))
                                continue;
                        // Measured at the tip block's centre. Clamping means tips outside the
                        // crown use the edge radius.
                        float t = ((s.tipPos().getY() + 0.5f - tree.canopyBaseY) / span);
                        t = Math.max(0.0f, Math.min(1.0f, t));
                        // The radius floor of 0.5 bounds the ratio: a length 3 against a radius of
                        // 0.2 gives 6, not 15.
                        float ratio = s.length() / Math.max(0.5f, tree.canopyRadiusAt(t));
                        // BranchSample is a record, so the refit replaces the entry rather than
                        // mutating it.
                        tree.branchSchema.set(i, new DetectedTree.BranchSample(
                                        s.baseY(), s.azimuth(), s.elevation(), s.length(), ratio, s.forked(),
                                        s.tipPos(), s.tipDirX(), s.tipDirY(), s.tipDirZ()));
                }
        }

        // ---- branches -------------------------------------------------------

        /**
         * Adds the species' branches, each a proportion of the tree: position on the
         * trunk and length scaled by the tree's height, with the length ratio taken
         * against the silhouette at that height.
         */
        private static void applyBranches(DetectedTree tree, SpeciesArchetype archetype, float baseY, float height) {
                List<SpeciesArchetype.Branch> branches = archetype.branches();
                if (branches.isEmpty())
                        return;

                for (SpeciesArchetype.Branch b : branches) {
                        // Length and height are fractions of the trunk. At height 12, a length of
                        // 0.25 is 3 blocks, and a height of 0.5 puts the base at baseY + 6.
                        float len = Math.max(0.5f, b.length() * height);
                        float silhouette = Math.max(0.5f, archetype.silhouetteAt(b.height()) * height);
                        // Unit direction (-sin az·cos el, sin el, cos az·cos el): azimuth 0 and
                        // elevation 0 give (0, 0, 1).
                        float ce = (float) Math.cos(b.elevation());
                        // A null tip and no fork, so later refits skip these branches.
                        tree.branchSchema.add(new DetectedTree.BranchSample(
                                        Math.round(baseY + b.height() * height), b.azimuth(), b.elevation(),
                                        len, len / silhouette, false, null,
                                        (float) (-Math.sin(b.azimuth()) * ce),
                                        (float) Math.sin(b.elevation()),
                                        (float) (Math.cos(b.azimuth()) * ce)));
                }
                // Keeps the schema ordered by base Y after the additions are merged in.
                tree.branchSchema.sort(Comparator.comparingInt(DetectedTree.BranchSample::baseY));
        }

        // ---- foliage --------------------------------------------------------

        /**
         * Places leaves as each tuft's measured cells, scaled onto the new tree and
         * stamped onto the trunk and branch sites.
         */
        private static void applyFoliage(DetectedTree tree, SpeciesArchetype archetype, LevelReader level,
                        float baseY, float height) {
                List<SpeciesArchetype.Tuft> tufts = archetype.tufts();
                if (tufts.isEmpty())
                        return;
                BlockState state = leafState(tree, level);
                // Returning here, before the removeIf below, leaves the existing foliage in place
                // when the world has no leaf to copy.
                if (state == null)
                        return;

                // organs: 0 trunk, 1 branch, 2 tip. Only the organs the specimen has tufts
                // for replace the existing foliage of that organ
                boolean hasTrunk = false, hasBranch = false, hasTip = false;
                for (SpeciesArchetype.Tuft t : tufts) {
                        // Empty tufts don't count, so an organ whose tufts are all empty keeps its
                        // old foliage.
                        if (t.cells().isEmpty())
                                continue;
                        hasTrunk |= t.organ() == 0;
                        hasBranch |= t.organ() == 1;
                        hasTip |= t.organ() == 2;
                }
                // scale by the trunk: a tree shorter than the specimen gets smaller tufts,
                // never larger ones
                float scale = Float.isNaN(archetype.trunkHeight()) || archetype.trunkHeight() < 1e-3f
                                ? 1.0f
                                : Math.min(1.0f, height / archetype.trunkHeight());
                // Effectively final copies, so the lambda can capture them.
                boolean hasT = hasTrunk, hasB = hasBranch, hasP = hasTip;
                tree.foliageSchema.removeIf(f -> (f.organ() == 0 && hasT)
                                || (f.organ() == 1 && hasB)
                                || (f.organ() == 2 && hasP));

                long source = tree.stump.iterator().next().asLong();

                // 1. trunk tufts — centred on the trunk slice nearest their height
                for (SpeciesArchetype.Tuft t : tufts) {
                        if (t.organ() != 0 || t.cells().isEmpty())
                                continue;
                        float y = baseY + t.height() * height;
                        float[] axis = trunkAxisAt(tree, y);
                        // Trunk tufts are not rotated (azimuth 0).
                        tree.foliageSchema.add(new DetectedTree.FoliageTuft(
                                        0, axis[0], y, axis[1], 0.0f,
                                        source, state,
                                        worldOffsets(t.cells(), 0.0f, scale)));
                }

                // 2. branch clusters — every branch or tip log, oriented by the segment it
                // leaves, using the specimen tuft nearest by height; erased sites stay empty
                for (BlockPos p : tree.logs) {
                        DetectedTree.Role role = tree.roles.get(p);
                        // Only BRANCH and BRANCH_TIP logs get clusters; any other role, or none,
                        // maps to -1.
                        int organ = role == DetectedTree.Role.BRANCH ? 1
                                        : role == DetectedTree.Role.BRANCH_TIP ? 2 : -1;
                        if (organ < 0 || tree.erased.contains(p))
                                continue;
                        // With baseY 64 and height 10, a log at y = 70 looks up height (70.5 - 64)
                        // / 10 = 0.65.
                        SpeciesArchetype.Tuft t = nearestTuft(tufts, organ,
                                        (p.getY() + 0.5f - baseY) / height);
                        // A null result means this organ has no non-empty tuft, so its old foliage
                        // was not removed either.
                        if (t == null)
                                continue;
                        BlockPos par = tree.parent.get(p);
                        float azimuth = 0.0f;
                        if (par != null) {
                                float dx = p.getX() - par.getX(), dz = p.getZ() - par.getZ();
                                // A purely vertical step keeps azimuth 0.
                                if (dx * dx + dz * dz > 1e-6f)
                                        azimuth = (float) Math.atan2(dz, dx);
                        }
                        tree.foliageSchema.add(new DetectedTree.FoliageTuft(
                                        organ, p.getX() + 0.5f, p.getY() + 0.5f, p.getZ() + 0.5f, azimuth,
                                        source, state,
                                        worldOffsets(t.cells(), azimuth, scale)));
                }
        }

        /** The specimen's tuft nearest on this organ by normalized height. */
        private static SpeciesArchetype.Tuft nearestTuft(List<SpeciesArchetype.Tuft> tufts, int organ, float t) {
                SpeciesArchetype.Tuft best = null;
                float bestD = Float.MAX_VALUE;
                for (SpeciesArchetype.Tuft s : tufts) {
                        if (s.organ() != organ || s.cells().isEmpty())
                                continue;
                        // Strict comparison, so on a tie the earlier tuft wins.
                        float d = Math.abs(s.height() - t);
                        if (d < bestD) {
                                bestD = d;
                                best = s;
                        }
                }
                return best;
        }

        /**
         * {x, z} of the grown trunk slice nearest this height — falls back to the
         * stump.
         */
        private static float[] trunkAxisAt(DetectedTree tree, float y) {
                DetectedTree.TrunkArm best = null;
                float bestD = Float.MAX_VALUE;
                for (DetectedTree.TrunkArm arm : tree.trunkArms) {
                        float d = Math.abs(arm.y + 0.5f - y);
                        if (d < bestD) {
                                bestD = d;
                                best = arm;
                        }
                }
                // Without any trunk arms, the tuft centres on the stump block.
                if (best != null)
                        return new float[] { best.cx, best.cz };
                BlockPos p = tree.stump.iterator().next();
                return new float[] { p.getX() + 0.5f, p.getZ() + 0.5f };
        }

        /**
         * The specimen's cells as world offsets, rotated by {@code azimuth}. Only cells
         * within {@code scale} of the farthest cell's distance are kept; if none are,
         * the nearest cell is.
         */
        private static float[] worldOffsets(List<int[]> cells, float azimuth, float scale) {
                float cs = (float) Math.cos(azimuth), sn = (float) Math.sin(azimuth);
                float maxD = 0;
                for (int[] c : cells)
                        maxD = Math.max(maxD, dist(c));
                // Worked example: a farthest cell at 3.0 and a scale of 0.5 keep only the cells
                // within 1.5.
                float keep = maxD * scale;
                List<float[]> kept = new ArrayList<>(cells.size());
                float bestD = Float.MAX_VALUE;
                int[] nearest = null;
                for (int[] c : cells) {
                        float d = dist(c);
                        if (d < bestD) {
                                bestD = d;
                                nearest = c;
                        }
                        if (d <= keep)
                                kept.add(new float[] { c[0] + 0.5f, c[1] + 0.5f, c[2] + 0.5f });
                }
                // So a non-empty cell list always yields at least one cell; an empty list yields
                // an empty array.
                if (kept.isEmpty() && nearest != null)
                        kept.add(new float[] { nearest[0] + 0.5f, nearest[1] + 0.5f, nearest[2] + 0.5f });
                float[] out = new float[kept.size() * 3];
                int i = 0;
                for (float[] l : kept) {
                        // Rotation about Y: at an azimuth of π/2, the offset (1, 0, 0) becomes (0,
                        // 0, 1).
                        out[i++] = l[0] * cs - l[2] * sn;
                        out[i++] = l[1];
                        out[i++] = l[0] * sn + l[2] * cs;
                }
                return out;
        }

        private static float dist(int[] c) {
                // Measured to the cell centre, so cell (0, 0, 0) sits about 0.87 from the origin.
                float x = c[0] + 0.5f, y = c[1] + 0.5f, z = c[2] + 0.5f;
                return (float) Math.sqrt(x * x + y * y + z * z);
        }

        /** The real tree's foliage state — the leaves are never invented. */
        private static BlockState leafState(DetectedTree tree, LevelReader level) {
                // The first position that still holds a leaf supplies the state; positions whose
                // leaf has gone are skipped.
                for (BlockPos p : tree.leaves) {
                        BlockState s = level.getBlockState(p);
                        if (TreeBlocks.isLeaf(s))
                                return s;
                }
                return null;
        }
}
