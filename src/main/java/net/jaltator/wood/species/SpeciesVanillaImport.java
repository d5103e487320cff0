package net.jaltator.wood.species;

import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptTree;

/**
 * Imports a configured tree feature as a starting point to sculpt. Growth is
 * switched off while the result is scanned, so the scan reads exactly the tree
 * the feature placed.
 *
 * The feature is placed in a cleared box lifted above the given position.
 * Whatever stood there is remembered and put back afterwards, the air included.
 */
public final class SpeciesVanillaImport {

    public record SculptSpecimen(SculptTree tree, SculptFoliage foliage) {}

    /** The foot an import trials at: lifted above {@code near}, kept below the
     *  build limit with room for {@link #TALL}. */
    public static net.minecraft.core.BlockPos trialFoot(net.minecraft.server.level.ServerLevel level,
                                                         net.minecraft.core.BlockPos near) {
        // Lifted LIFT blocks but capped so the cleared TALL box still fits under the build limit,
        // e.g. near y=64 with max Y 320 gives min(270, 154) = 154.
        return new net.minecraft.core.BlockPos(near.getX(),
                Math.min(level.getMaxY() - TALL - 2, near.getY() + LIFT), near.getZ());
    }

    /** The horizontal reach swept around a trial's foot: {@link #HALF} plus a margin. */
    public static int trialHalf() { return HALF + MARGIN_XZ; }

    /** The height swept above a trial's foot: {@link #TALL} plus a margin for a
     *  big crown. */
    public static int trialTall() { return TALL + MARGIN_UP; }

    /** How far above the given position a trial is lifted. */
    private static final int LIFT = 90;
    /** Horizontal half-width of the box cleared before the feature is placed. */
    private static final int HALF = 24;
    /** Height of the box cleared before the feature is placed. */
    private static final int TALL = 48;
    /**
     * The sweep margins reach past the cleared box, to catch whatever the feature grows beyond it.
     */
    private static final int MARGIN_XZ = 8;
    private static final int MARGIN_UP = 24;

    private SpeciesVanillaImport() {}

    /** Runs the import: places the feature at the trial foot, converts the result
     *  to a {@link SculptSpecimen}, then clears everything it placed and puts back
     *  what was there. Null if the feature is not in the registry, refuses to grow
     *  here, leaves no log near the foot, scans to no trunk, or yields too little
     *  shape. */
    public static SculptSpecimen importCase(net.minecraft.server.level.ServerLevel level,
                                             String caseName, net.minecraft.core.BlockPos near) {
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> reg =
                level.registryAccess()
                        .lookup(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE)
                        .orElse(null);
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(caseName);
        // A missing registry or an unparseable name ends the same way as an unknown feature: a
        // warning and null.
        net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?> feature = reg == null || id == null
                ? null : reg.getValue(id);
        if (feature == null) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — import {}: no such configured feature.", caseName);
            return null;
        }
        net.minecraft.core.BlockPos foot = trialFoot(level, near);
        java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState>
                saved = new java.util.HashMap<>();
        // Raised before anything is placed. The finally below lowers it on every exit, including
        // early returns and exceptions.
        net.jaltator.wood.tree.WoodTreeTags.importing = true;
        try {
            // Dirt under the foot gives the feature ground to grow from. put records the old block
            // first, and the finally puts it back.
            put(level, saved, foot.below(),
                    net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState());
            clearBox(level, saved, foot);
            // Seeded from the case name, so importing the same case twice rolls the same random
            // choices.
            net.minecraft.util.RandomSource rng =
                    net.minecraft.util.RandomSource.create(caseName.hashCode());
            if (!feature.place(level, level.getChunkSource().getGenerator(), rng, foot)) {
                net.jaltator.wood.TactileWood.LOGGER.warn(
                        "Tactile: Wood — import {}: the feature refused to grow at {}.", caseName, foot);
                return null;
            }
            net.minecraft.core.BlockPos log = findLog(level, foot);
            if (log == null) {
                net.jaltator.wood.TactileWood.LOGGER.warn(
                        "Tactile: Wood — import {}: grew, but no log within 6 blocks above {}.",
                        caseName, foot);
                return null;
            }
            // Both globals are saved and put back in the finally, even if the scan throws, so the
            // rest of the world keeps its own settings.
            long prevSuppress = net.jaltator.wood.tree.TreeScanner.suppressArchetypeRoot;
            boolean prevGrowth = net.jaltator.wood.tree.GrowthParams.growthEnabled;
            // Keyed to this trial's foot, packed as a long.
            net.jaltator.wood.tree.TreeScanner.suppressArchetypeRoot = foot.asLong();
            net.jaltator.wood.tree.GrowthParams.growthEnabled = false;
            net.jaltator.wood.tree.DetectedTree tree;
            try {
                tree = net.jaltator.wood.tree.TreeScanner.scan(level, log);
            } finally {
                net.jaltator.wood.tree.TreeScanner.suppressArchetypeRoot = prevSuppress;
                net.jaltator.wood.tree.GrowthParams.growthEnabled = prevGrowth;
            }
            if (tree == null || tree.trunkArms.isEmpty()) {
                net.jaltator.wood.TactileWood.LOGGER.warn(
                        "Tactile: Wood — import {}: scanned from {} but no trunk came out ({}).",
                        caseName, log, tree == null ? "no tree" : tree.logs.size() + " logs, 0 arms");
                return null;
            }
            // Node offsets are measured from the foot, so the specimen does not depend on where
            // the trial stood.
            SculptSpecimen spec = convert(tree, foot);
            if (spec == null) net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — import {}: too little shape to edit ({} logs, {} trunk arms).",
                    caseName, tree.logs.size(), tree.trunkArms.size());
            return spec;
        } catch (RuntimeException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — could not import {}: {}", caseName, e.toString());
            return null;
        } finally {
            // Restore clears the world before forget drops the registered logs, leaves and baked
            // originals in the same box. Both run on every exit path.
            restore(level, saved, foot);
            forget(level, foot);
            net.jaltator.wood.tree.WoodTreeTags.importing = false;
        }
    }

    private static void put(net.minecraft.server.level.ServerLevel level,
                            java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> saved,
                            net.minecraft.core.BlockPos p,
                            net.minecraft.world.level.block.state.BlockState state) {
        // putIfAbsent keeps the first state seen, so a later overwrite of the same spot cannot
        // replace the original. The key is made immutable because p may be mutable.
        saved.putIfAbsent(p.immutable(), level.getBlockState(p));
        // Flags 18 send the change to clients and pass the known-shape flag, with no neighbour
        // updates, so surrounding blocks do not react to the temporary edits.
        level.setBlock(p, state, 18);
    }

    private static void clearBox(net.minecraft.server.level.ServerLevel level,
                                  java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> saved,
                                  net.minecraft.core.BlockPos foot) {
        net.minecraft.world.level.block.state.BlockState air =
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // every non-air block in the box above the foot goes to air, remembering
        // what was there
        for (int dx = -HALF; dx <= HALF; dx++)
            for (int dz = -HALF; dz <= HALF; dz++)
                for (int dy = 0; dy < TALL; dy++) {
                    net.minecraft.core.BlockPos p = foot.offset(dx, dy, dz);
                    // Air is not saved. Restore empties the box first anyway, so those spots come
                    // back as air.
                    if (!level.getBlockState(p).isAir()) put(level, saved, p, air);
                }
    }

    private static void restore(net.minecraft.server.level.ServerLevel level,
                                 java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> saved,
                                 net.minecraft.core.BlockPos foot) {
        net.minecraft.world.level.block.state.BlockState air =
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // clear everything the feature grew in the wider trial box, then put back
        // what was saved
        int top = Math.min(level.getMaxY() - 1, foot.getY() + trialTall());
        for (int dx = -trialHalf(); dx <= trialHalf(); dx++)
            for (int dz = -trialHalf(); dz <= trialHalf(); dz++)
                for (int y = foot.getY() - 1; y <= top; y++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(
                            foot.getX() + dx, y, foot.getZ() + dz);
                    if (!level.getBlockState(p).isAir()) level.setBlock(p, air, 18);
                }
        // Put back only after the sweep, so the sweep cannot wipe a restored block.
        for (java.util.Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> e
                : saved.entrySet())
            level.setBlock(e.getKey(), e.getValue(), 18);
    }

    /** Drops every log, leaf and baked original registered in a trial's box, and
     *  the baked state and tags kept at its foot. */
    public static void forget(net.minecraft.server.level.ServerLevel level,
                               net.minecraft.core.BlockPos foot) {
        // This is the same box restore sweeps: trialHalf() = 32 each way and foot-1 up to
        // trialTall() = 72 above, capped at the build limit.
        int minX = foot.getX() - trialHalf(), maxX = foot.getX() + trialHalf();
        int minZ = foot.getZ() - trialHalf(), maxZ = foot.getZ() + trialHalf();
        int minY = foot.getY() - 1, maxY = Math.min(level.getMaxY() - 1, foot.getY() + trialTall());
        java.util.List<net.minecraft.core.BlockPos> logs = new java.util.ArrayList<>();
        for (long k : net.jaltator.wood.tree.WoodTreeLogs.registeredIn(
                level, minX, minY, minZ, maxX, maxY, maxZ)) logs.add(net.minecraft.core.BlockPos.of(k));
        if (!logs.isEmpty()) net.jaltator.wood.tree.WoodTreeLogs.unregister(level, logs);
        java.util.Set<net.minecraft.core.BlockPos> leaves =
                net.jaltator.wood.tree.WoodTreeLeaves.registeredIn(
                        level, minX, minY, minZ, maxX, maxY, maxZ);
        if (!leaves.isEmpty()) net.jaltator.wood.tree.WoodTreeLeaves.unregisterAll(level, leaves);
        net.jaltator.wood.bake.WoodBaker.forgetOriginalsIn(
                level, minX, minY, minZ, maxX, maxY, maxZ);
        // the foot itself carries baked state and tags of its own
        net.jaltator.wood.tree.WoodBakeState.clearBaked(level, foot);
        net.jaltator.wood.tree.WoodTreeTags.forgetRoot(level, foot);
    }

    private static net.minecraft.core.BlockPos findLog(net.minecraft.server.level.ServerLevel level,
                                                        net.minecraft.core.BlockPos foot) {
        // Checks the foot and the five blocks above it, six in all, as the warning says.
        for (int dy = 0; dy < 6; dy++) {
            net.minecraft.core.BlockPos p = foot.above(dy);
            if (net.jaltator.wood.tree.TreeBlocks.isLog(level.getBlockState(p))) return p;
        }
        return null;
    }

    private static SculptSpecimen convert(net.jaltator.wood.tree.DetectedTree tree,
                                          net.minecraft.core.BlockPos foot) {
        java.util.List<SculptTree.Node> nodes = new java.util.ArrayList<>();
        java.util.Map<Long, Integer> idOfOrgan = new java.util.HashMap<>();
        java.util.Map<net.jaltator.wood.tree.DetectedTree.TrunkArm, Integer> idOfArm = new java.util.HashMap<>();
        int[] next = {0};

        // A copy, so sorting leaves the tree's own list untouched.
        java.util.List<net.jaltator.wood.tree.DetectedTree.TrunkArm> arms = new java.util.ArrayList<>(tree.trunkArms);
        arms.sort(java.util.Comparator.comparingInt(a -> a.y));
        for (net.jaltator.wood.tree.DetectedTree.TrunkArm a : arms) {
            // Arms flagged procAdded get no node. Branches hanging from one fall back to node 0
            // below.
            if (a.procAdded) continue;
            net.jaltator.wood.tree.DetectedTree.TrunkArm parent = null;
            // The parent is the arm that carries most. On a tie the earlier one wins.
            for (net.jaltator.wood.tree.DetectedTree.TrunkArm p : a.parents)
                if (parent == null || p.carried > parent.carried) parent = p;
            // A parent not yet numbered yields -1, so that arm becomes a root.
            Integer pid = parent == null ? null : idOfArm.get(parent);
            // Ids are handed out in order, so an id is also its node's index in nodes. The foliage
            // pass relies on this with nodes.get(id).
            int id = next[0]++;
            nodes.add(new SculptTree.Node(id, pid == null ? -1 : pid,
                    a.cx - foot.getX(), a.y + 0.5f - foot.getY(), a.cz - foot.getZ(),
                    Math.max(0.08f, net.jaltator.wood.tree.WoodShapeParams.widthForTrunk(
                            a.half, a.carried, tree.carriedTotal)), -1));
            idOfArm.put(a, id);
            // Keyed by the arm's representative log too, so branches and tufts whose parent is
            // that log find this node.
            idOfOrgan.put(a.rep.asLong(), id);
        }

        java.util.List<net.minecraft.core.BlockPos> branches = new java.util.ArrayList<>();
        for (net.minecraft.core.BlockPos p : tree.logs) {
            net.jaltator.wood.tree.DetectedTree.Role r = tree.roles.get(p);
            // Only live branch logs become nodes. Erased ones and trunk logs do not.
            if ((r == net.jaltator.wood.tree.DetectedTree.Role.BRANCH
                    || r == net.jaltator.wood.tree.DetectedTree.Role.BRANCH_TIP)
                    && !tree.erased.contains(p)) branches.add(p);
        }
        // The sort is stable, so logs at one height keep the tree's iteration order.
        branches.sort(java.util.Comparator.comparingInt(net.minecraft.core.Vec3i::getY));
        for (net.minecraft.core.BlockPos p : branches) {
            net.minecraft.core.BlockPos par = tree.parent.get(p);
            Integer pid = par == null ? null : idOfOrgan.get(par.asLong());
            // When the parent log has no node of its own, the node of the arm that log belongs to
            // is used.
            if (pid == null && par != null) {
                net.jaltator.wood.tree.DetectedTree.TrunkArm arm = tree.armOf.get(par);
                pid = arm == null ? null : idOfArm.get(arm);
            }
            int id = next[0]++;
            // A branch with no resolvable parent hangs from node 0, the first trunk node.
            nodes.add(new SculptTree.Node(id, pid == null ? 0 : pid,
                    p.getX() + 0.5f - foot.getX(), p.getY() + 0.5f - foot.getY(),
                    p.getZ() + 0.5f - foot.getZ(),
                    Math.max(0.06f, net.jaltator.wood.tree.WoodShapeParams.widthFor(
                            tree.trunkBaseHalf, tree.carried.getOrDefault(p, 1), tree.carriedTotal)), -1));
            idOfOrgan.put(p.asLong(), id);
        }
        // Fewer than two nodes is too little to edit. The caller logs this and returns null.
        if (nodes.size() < 2) return null;

        // foliage: each tuft attaches to the node of its source log, its offsets
        // re-rounded around where that node sits
        SculptFoliage foliage = new SculptFoliage();
        for (net.jaltator.wood.tree.DetectedTree.FoliageTuft t : tree.foliageSchema) {
            Integer id = idOfOrgan.get(t.source());
            // A tuft whose source log produced no node is dropped.
            if (id == null) continue;
            SculptTree.Node node = nodes.get(id);
            // The offsets are shifted by how far the node sits from its snapped position, then
            // rounded, so cells stay put relative to the node.
            float dx = (float) (node.x() - SculptFoliage.snap(node.x()));
            float dy = (float) (node.y() - SculptFoliage.snap(node.y()));
            float dz = (float) (node.z() - SculptFoliage.snap(node.z()));
            float[] off = t.offsets();
            java.util.List<SculptFoliage.Cell> cells = new java.util.ArrayList<>(off.length / 3);
            // Offsets are read as x,y,z triples. A trailing partial triple is ignored.
            for (int i = 0; i + 2 < off.length; i += 3)
                cells.add(new SculptFoliage.Cell(Math.round(off[i] + dx),
                        Math.round(off[i + 1] + dy), Math.round(off[i + 2] + dz)));
            if (!cells.isEmpty()) foliage.set(id, cells);
        }
        return new SculptSpecimen(new SculptTree(nodes), foliage);
    }
}
