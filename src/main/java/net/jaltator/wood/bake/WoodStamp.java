package net.jaltator.wood.bake;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptIO;
import net.jaltator.wood.species.sculpt.SculptRaster;
import net.jaltator.wood.species.sculpt.SculptRoles;
import net.jaltator.wood.species.sculpt.SculptTree;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;

/**
 * Stamps a baked wood {@link SculptTree} <em>instantly</em> as plain placed blocks.<br><br>
 *
 * The vanilla-placed tree at the origin supplies the log and leaf states; its blocks are
 * cleared and the model's bones and foliage are written in one pass through
 * {@link WoodBaker#applyOrDeferAtGen}. The resulting logs and leaves are then registered
 * against the origin.<br><br>
 *
 * Bones are written before the foliage, so the wood always wins a cell the two share.
 */
public final class WoodStamp {

    private WoodStamp() {
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Grow the baked {@code model} as real blocks onto the vanilla-placed tree at
     * {@code origin}. Returns {@code false} when there is no model or no usable seed log.
     */
    public static boolean place(WorldGenLevel level, BlockPos origin, SculptTree model, SculptFoliage foliage) {
        // A null or empty model returns false before anything in the level is read or changed.
        if (model == null || model.nodes().isEmpty()) return false;

        // Without a log at or next to the origin there is no vanilla tree to adopt, so nothing is
        // stamped.
        BlockPos seed = seedLog(level, origin);
        if (seed == null) return false;

        // Adopt vanilla's actual tree: reuse its log and leaf states, then clear its blocks.
        DetectedTree placed = TreeScanner.scan(level, seed);
        // A scan with no logs leaves the world untouched. No writes are planned yet.
        if (placed.logs.isEmpty()) return false;

        // The exact seed state, with all its properties, is reused for every bone cell.
        BlockState log = level.getBlockState(seed);
        // This is null when no scanned leaf is still a leaf. The tree then gets bones only,
        // because the cells set is empty.
        BlockState leaf = firstLeaf(level, placed);

        // X and Z are shifted to the block centre, and Y stays on the block floor. The turn
        // depends only on the origin, so the same origin always gets the same rotation.
        SculptTree at = SculptIO.placedAt(model, origin.getX() + 0.5f, origin.getY(),
                origin.getZ() + 0.5f, quarterTurn(origin));
        java.util.List<SculptTree.Node> nodes = at.nodes();
        Set<BlockPos> bones = SculptRaster.bones(nodes);
        Set<BlockPos> cells = leaf == null ? Set.of()
                : SculptRaster.foliage(nodes, SculptRoles.compute(nodes), foliage, bones);

        // Gather every planned write first, then commit in one pass. The vanilla tree's
        // logs and leaves are vacated first; each cell is touched once.
        List<WoodBakePlan.Write> writes = new ArrayList<>();
        // Keyed by asLong, so a position listed as both log and leaf is cleared once.
        LongOpenHashSet vacated = new LongOpenHashSet();
        for (BlockPos p : placed.logs) {
            BlockState cur = level.getBlockState(p);
            // Only cells that still hold a log are cleared. A cell changed since the scan is left
            // alone.
            if (TreeBlocks.isLog(cur) && vacated.add(p.asLong())) {
                writes.add(new WoodBakePlan.Write(p, cur, AIR));
            }
        }
        for (BlockPos p : placed.leaves) {
            BlockState cur = level.getBlockState(p);
            if (TreeBlocks.isLeaf(cur) && vacated.add(p.asLong())) {
                writes.add(new WoodBakePlan.Write(p, cur, AIR));
            }
        }

        // Shared by bones and foliage. The first writer of a cell wins.
        LongOpenHashSet done = new LongOpenHashSet();
        // bones first: a cell already written is skipped, so foliage never replaces wood.
        for (BlockPos p : bones) write(level, writes, vacated, done, p, log);
        if (leaf != null) {
            // Persistent leaves are exempt from vanilla's distance-based decay.
            BlockState persistent = leaf.hasProperty(LeavesBlock.PERSISTENT)
                    ? leaf.setValue(LeavesBlock.PERSISTENT, true) : leaf;
            for (BlockPos p : cells) write(level, writes, vacated, done, p, persistent);
        }
        WoodBaker.applyOrDeferAtGen(level, writes);

        // Register the written wood and leaves against the origin as the tree's owner.
        long owner = origin.asLong();
        List<BlockPos> logs = new ArrayList<>(bones.size());
        List<BlockPos> leaves = new ArrayList<>(cells.size());
        for (WoodBakePlan.Write w : writes) {
            // Classification uses the written state. Clearing writes are AIR and fall into neither
            // list, so a cleared-then-refilled cell counts once.
            if (TreeBlocks.isLog(w.state())) logs.add(w.pos());
            else if (TreeBlocks.isLeaf(w.state())) leaves.add(w.pos());
        }
        WoodTreeLogs.register(level, owner, logs);
        WoodTreeLeaves.register(level, owner, leaves);
        return true;
    }

    /**
     * The stamped quarter-turn, a pure function of the origin position, mixed with a
     * SplitMix64-style hash so neighbouring trees get different rotations.
     */
    private static int quarterTurn(BlockPos origin) {
        // Two rounds of multiply and xor-shift spread the bits, so adjacent positions differ.
        long h = origin.asLong() * 0x9E3779B97F4A7C15L + 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // Bits 40 and 41 give the turn count 0..3.
        return (int) ((h >>> 40) & 3L);    // 0..3
    }

    /** Add one write, dedup'd and vacate-aware, skipping cells occupied by other blocks. */
    private static void write(WorldGenLevel level, List<WoodBakePlan.Write> writes,
            LongOpenHashSet vacated, LongOpenHashSet done, BlockPos pos, BlockState state) {
        long k = pos.asLong();
        // A position already written by a bone is skipped for foliage.
        if (!done.add(k)) return;
        boolean wasVacated = vacated.contains(k);
        BlockState cur = level.getBlockState(pos);
        // fillable = air, or a block this very tree is vacating — the stamp must not
        // overwrite other world blocks.
        if (cur.isAir() || wasVacated) {
            // A vacated cell already has an earlier clearing write in the list, so its from-state
            // is AIR. The clear must come before this write.
            writes.add(new WoodBakePlan.Write(pos, wasVacated ? AIR : cur, state));
        }
    }

    /** The vanilla-placed seed log: origin, or the block just under/above it. */
    private static BlockPos seedLog(WorldGenLevel level, BlockPos origin) {
        // The origin is preferred, then below, then above.
        for (int dy : new int[]{0, -1, 1}) {
            BlockPos p = origin.offset(0, dy, 0);
            if (TreeBlocks.isLog(level.getBlockState(p))) return p;
        }
        return null;
    }

    /**
     * Returns the first scanned cell that is still a leaf, or null if there is none.
     */
    private static BlockState firstLeaf(WorldGenLevel level, DetectedTree tree) {
        for (BlockPos p : tree.leaves) {
            BlockState s = level.getBlockState(p);
            if (TreeBlocks.isLeaf(s)) return s;
        }
        return null;
    }
}
