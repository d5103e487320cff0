package net.jaltator.wood.bake;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.jaltator.wood.WoodScanPerf;
import net.jaltator.wood.WoodServerPerf;
import net.jaltator.wood.block.RootBlock;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.registry.ModBlocks;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;

final class WoodBakePlan {

    private WoodBakePlan() {
    }

    /** One block edit. {@code expected} is the state the cell is expected to hold before the write. */
    record Write(BlockPos pos, BlockState expected, BlockState state) {
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Largest log fragment that is treated as stray debris. */
    private static final int MAX_STRAY = 4;

    /** Cap on leaves swept in one registerLeaves pass. */
    private static final int MAX_SWEPT_LEAVES = 64;

    /**
     * Build the complete write plan for a tree: vacate lifted leaves, vines, erased and stray logs,
     * then place lifted arms, branch and root segments, leaf blobs and vines, and finally drop log
     * writes no longer connected to the stump.
     */
    static List<Write> collect(WorldGenLevel level, DetectedTree tree, LongOpenHashSet overlapClaims) {
        List<Write> out = new ArrayList<>();
        LongOpenHashSet vacated = new LongOpenHashSet();
        LongOpenHashSet placed = new LongOpenHashSet();
        // The tree's own leaves: a log write may replace them rather than registering an overlap.
        LongOpenHashSet ownLeaves = new LongOpenHashSet(tree.leaves.size());
        for (BlockPos p : tree.leaves) {
            ownLeaves.add(p.asLong());
        }
        // On a lift, vacate the tree's current leaves first; later writes may place over vacated cells.
        boolean lifted = false;
        for (DetectedTree.TrunkArm arm : tree.trunkArms) {
            // A single lifted arm is enough to vacate all of the tree's current leaves.
            if (arm.procAdded) {
                lifted = true;
                break;
            }
        }
        if (lifted) {
            // Perf bookkeeping: is this leaf's cell re-placed by a proc-leaf blob? (Observe only, never used to skip the write.)
            final boolean perf = WoodServerPerf.enabled;
            // The set exists only when perf tracking is on. It counts vacated leaves that a blob
            // later refills.
            final LongOpenHashSet placedCells = perf ? new LongOpenHashSet(tree.procLeaves.size()) : null;
            if (placedCells != null) {
                for (DetectedTree.ProcLeaf pl : tree.procLeaves) placedCells.add(pl.pos());
            }
            for (BlockPos p : tree.leaves) {
                BlockState cur = level.getBlockState(p);
                // vacated.add ensures each cell gets one AIR write. The expected state is read
                // live so it matches the cell's current block.
                if (TreeBlocks.isLeaf(cur) && vacated.add(p.asLong())) {
                    out.add(new Write(p, cur, AIR));
                    if (perf) {
                        WoodScanPerf.VACATED.increment();
                        if (placedCells.contains(p.asLong())) WoodScanPerf.VACATED_REPLACED.increment();
                    }
                }
            }
        }
        // Remove the tree's recorded vines.
        for (long key : tree.vineCells) {
            BlockPos p = BlockPos.of(key);
            BlockState cur = level.getBlockState(p);
            if (TreeBlocks.isVine(cur) && vacated.add(key)) {
                out.add(new Write(p, cur, AIR));
            }
        }
        // Erased logs.
        for (BlockPos p : tree.erased) {
            BlockState cur = level.getBlockState(p);
            if (TreeBlocks.isLog(cur) && vacated.add(p.asLong())) {
                out.add(new Write(p, cur, AIR));
            }
        }

        // Small log fragments next to the tree's leaves that belong to no tree.
        cleanStrayLogs(level, tree, out, vacated);

        // Lifted trunk arms: one log at each arm's centre, in the state of its representative log.
        for (DetectedTree.TrunkArm arm : tree.trunkArms) {
            if (!arm.procAdded) continue;
            BlockState log = level.getBlockState(arm.rep);
            // The centre coordinates are floored to a block cell. The log keeps the state of the
            // arm's representative block, including its axis.
            place(out, level, vacated, placed, overlapClaims, ownLeaves,
                BlockPos.containing(arm.cx, arm.y + 0.5, arm.cz), log);
        }

        // Foliage branch segments: logs along the segment, oriented along its dominant axis.
        for (DetectedTree.ProcSegment s : tree.procSegments) {
            if (!s.foliage()) continue;
            float dx = s.bx() - s.ax(), dy = s.by() - s.ay(), dz = s.bz() - s.az();
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The step count keeps sample spacing near 0.4 blocks so a diagonal leaves no gaps.
            // Example: len 2.0 gives 5 steps and 6 samples at t = 0, 0.2 … 1. A zero-length
            // segment still samples both ends, and both hit the same cell, which place() dedups.
            int steps = Math.max(1, Math.round(len / 0.4f));
            BlockState branch = TreeBlocks.withAxis(s.state(), dominantAxis(dx, dy, dz));
            for (int i = 0; i <= steps; i++) {
                float t = (float) i / steps;
                place(out, level, vacated, placed, overlapClaims, ownLeaves,
                    BlockPos.containing(s.ax() + dx * t, s.ay() + dy * t, s.az() + dz * t), branch);
            }
        }

        // Root segments: root blocks sized by the segment radius.
        for (DetectedTree.ProcSegment s : tree.procSegments) {
            if (s.foliage()) continue;
            BlockState root = rootState(RootBlock.sizeFor(s.r()));
            float dx = s.bx() - s.ax(), dy = s.by() - s.ay(), dz = s.bz() - s.az();
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            int steps = Math.max(1, Math.round(len / 0.4f));
            for (int i = 0; i <= steps; i++) {
                float t = (float) i / steps;
                place(out, level, vacated, placed, overlapClaims, ownLeaves,
                    BlockPos.containing(s.ax() + dx * t, s.ay() + dy * t, s.az() + dz * t), root);
            }
        }

        // Leaf blobs, made persistent where the block supports it.
        BlockState lastLeaf = null, lastPersistent = null;
        for (DetectedTree.ProcLeaf pl : tree.procLeaves) {
            BlockState st;
            // The comparison is by reference. Consecutive blobs with the same state instance reuse
            // the persistent variant instead of rebuilding it.
            if (pl.state() == lastLeaf) st = lastPersistent;
            else {
                lastLeaf = pl.state();
                st = pl.state().hasProperty(BlockStateProperties.PERSISTENT)
                    ? pl.state().setValue(BlockStateProperties.PERSISTENT, true) : pl.state();
                lastPersistent = st;
            }
            place(out, level, vacated, placed, overlapClaims, ownLeaves, BlockPos.of(pl.pos()), st);
        }

        // Vine columns hanging below leaf blobs; the topmost vine attaches upward.
        for (DetectedTree.ProcLeaf pl : tree.procLeaves) {
            if (pl.vineLen() <= 0 || pl.vineState() == null) continue;
            int x = BlockPos.getX(pl.pos()) + pl.vineDx();
            int z = BlockPos.getZ(pl.pos()) + pl.vineDz();
            // The first vine goes at top - 1. Example: a leaf at y 70 with vineLen 3 gets vines at
            // 69, 68, 67, or at 70, 69, 68 when vineSide is set.
            int top = BlockPos.getY(pl.pos()) + (pl.vineSide() ? 1 : 0);
            for (int k = 0; k < pl.vineLen(); k++) {
                BlockState vs = pl.vineState();
                if (k == 0 && vs.hasProperty(BlockStateProperties.UP))
                    vs = vs.setValue(BlockStateProperties.UP, true);
                place(out, level, vacated, placed, overlapClaims, ownLeaves,
                    new BlockPos(x, top - 1 - k, z), vs);
            }
        }

        // This must run last, after every log write is queued. It removes only log and branch
        // writes; AIR and leaf writes stay. The cells remain marked placed, so nothing else is
        // written there.
        dropFloatingLogs(tree, out);
        return out;
    }

    /**
     * Erase small log fragments touching the tree's leaves that are neither this tree's logs nor
     * registered to any tree. Scans the leaves' padded bounding box when it is dense enough,
     * otherwise each leaf's 3x3x3 neighbourhood.
     */
    private static void cleanStrayLogs(WorldGenLevel level, DetectedTree tree, List<Write> out, LongOpenHashSet vacated) {
        if (tree.leaves.isEmpty()) return;
        WoodTreeLogs.Lookup registry = WoodTreeLogs.lookup(level);
        LongOpenHashSet seen = new LongOpenHashSet();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        LongOpenHashSet leafSet = new LongOpenHashSet(tree.leaves.size());
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos leaf : tree.leaves) {
            leafSet.add(leaf.asLong());
            minX = Math.min(minX, leaf.getX());
            maxX = Math.max(maxX, leaf.getX());
            minY = Math.min(minY, leaf.getY());
            maxY = Math.max(maxY, leaf.getY());
            minZ = Math.min(minZ, leaf.getZ());
            maxZ = Math.max(maxZ, leaf.getZ());
        }
        // The long cast keeps the product from overflowing int on a tall, wide box. The +3 pads
        // the box by one cell on each side.
        long volume = (long) (maxX - minX + 3) * (maxY - minY + 3) * (maxZ - minZ + 3);
        // The box scan is used when it reads no more cells than 27 per leaf would. Example: 9
        // leaves filling x 0..2, z 0..2 on one layer give a padded volume of 5*3*5 = 75, which is
        // at most 27*9 = 243, so the box is scanned.
        if (volume <= 27L * tree.leaves.size()) {
            for (int x = minX - 1; x <= maxX + 1; x++) {
                for (int y = minY - 1; y <= maxY + 1; y++) {
                    for (int z = minZ - 1; z <= maxZ + 1; z++) {
                        if (leafSet.contains(BlockPos.asLong(x, y, z))) continue;
                        m.set(x, y, z);
                        if (TreeBlocks.isLog(level.getBlockState(m)) && !tree.logs.contains(m)
                            && !registry.contains(x, y, z) && !seen.contains(m.asLong())
                            && nearLeaf(leafSet, x, y, z)) {
                            collectStray(level, tree, registry, m.immutable(), seen, out, vacated);
                        }
                    }
                }
            }
            return;
        }
        for (BlockPos leaf : tree.leaves) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        m.set(leaf.getX() + dx, leaf.getY() + dy, leaf.getZ() + dz);
                        if (TreeBlocks.isLog(level.getBlockState(m)) && !tree.logs.contains(m)
                            && !registry.contains(m.getX(), m.getY(), m.getZ()) && !seen.contains(m.asLong())) {
                            collectStray(level, tree, registry, m.immutable(), seen, out, vacated);
                        }
                    }
                }
            }
        }
    }

    /** Records each written cell's expected state (first write per cell), grouped per chunk, in the chunk's BAKED_ORIGINALS data. */
    static void saveOriginals(WorldGenLevel level, List<Write> writes) {
        Map<ChunkPos, List<ModAttachments.SavedBlock>> byChunk = new HashMap<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        for (Write w : writes) {
            // Only the first write per cell counts. For a cell that was vacated and then
            // re-placed, that is the vacate write, so the saved state is the block before the
            // bake, not the AIR of the second write.
            if (!seen.add(w.pos().asLong())) continue;
            // Shifting by 4 gives the 16-wide chunk index and floors negatives, e.g. x = -1 maps
            // to chunk -1 and x = 17 to chunk 1.
            byChunk.computeIfAbsent(new ChunkPos(w.pos().getX() >> 4, w.pos().getZ() >> 4), k -> new ArrayList<>())
            .add(new ModAttachments.SavedBlock(w.pos().asLong(), w.expected()));
        }
        for (Map.Entry<ChunkPos, List<ModAttachments.SavedBlock>> e : byChunk.entrySet()) {
            ChunkAccess chunk = level.getChunk(e.getKey().x(), e.getKey().z());
            List<ModAttachments.SavedBlock> cur = chunk.getData(ModAttachments.BAKED_ORIGINALS);
            // Anything other than an ArrayList is copied before appending. The extended list is
            // then stored back with setData.
            if (!(cur instanceof ArrayList)) cur = new ArrayList<>(cur);
            cur.addAll(e.getValue());
            chunk.setData(ModAttachments.BAKED_ORIGINALS, cur);
        }
    }

    /** Axis of the largest component; Y only when it strictly dominates, X wins a horizontal tie. */
    private static Direction.Axis dominantAxis(float dx, float dy, float dz) {
        float ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // Y is chosen only when it is strictly largest. A horizontal tie goes to X, e.g. (1, 1, 0)
        // gives X.
        if (ay > ax && ay > az) return Direction.Axis.Y;
        return ax >= az ? Direction.Axis.X : Direction.Axis.Z;
    }

    /**
     * The tested cell itself is part of the 3x3x3 neighbourhood.
     */
    private static boolean nearLeaf(LongOpenHashSet leafSet, int x, int y, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (leafSet.contains(BlockPos.asLong(x + dx, y + dy, z + dz))) return true;
                }
            }
        }
        return false;
    }

    private static void collectStray(WorldGenLevel level, DetectedTree tree, WoodTreeLogs.Lookup registry,
            BlockPos start, LongOpenHashSet seen, List<Write> out, LongOpenHashSet vacated) {
        List<BlockPos> frag = new ArrayList<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        LongOpenHashSet local = new LongOpenHashSet();
        q.add(start);
        local.add(start.asLong());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            frag.add(p);
            // The size is checked when a cell is dequeued, so a fragment of exactly MAX_STRAY logs
            // is erased and one of MAX_STRAY + 1 or more is kept.
            if (frag.size() > MAX_STRAY) {
                // Every cell found so far is marked seen on each exit, so a later start inside the
                // same fragment does not flood it again.
                seen.addAll(local);
                return;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        m.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        if (local.contains(m.asLong())) continue;
                        if (!TreeBlocks.isLog(level.getBlockState(m))) continue;
                        // Joins this tree's logs or a registered tree: not a stray, leave it.
                        if (tree.logs.contains(m) || registry.contains(m.getX(), m.getY(), m.getZ())) {
                            seen.addAll(local);
                            return;
                        }
                        BlockPos n = m.immutable();
                        local.add(n.asLong());
                        q.add(n);
                    }
                }
            }
        }
        seen.addAll(local);
        for (BlockPos p : frag) {
            BlockState cur = level.getBlockState(p);
            // vacated.add skips cells that already received an AIR write, for instance from the
            // erased list.
            if (TreeBlocks.isLog(cur) && vacated.add(p.asLong())) out.add(new Write(p, cur, AIR));
        }
    }

    /**
     * Register every log this bake leaves standing — the tree's logs that were not erased plus the
     * written logs — under one owner, the first stump position.
     */
    static void registerLogs(WorldGenLevel level, DetectedTree tree, List<Write> writes) {
        if (tree.stump.isEmpty()) return;
        // Every log is registered under this single stump key, even when the stump has several
        // cells.
        long owner = tree.stump.iterator().next().asLong();
        List<BlockPos> logs = new ArrayList<>(tree.logs.size() + 64);
        for (BlockPos p : tree.logs) {
            // Erased logs are vacated by the bake, so they are left out of the owner's log set.
            if (!tree.erased.contains(p)) logs.add(p);
        }
        for (Write w : writes) {
            if (TreeBlocks.isLog(w.state())) logs.add(w.pos());
        }
        WoodTreeLogs.register(level, owner, logs);
    }

    /**
     * Register the leaf cells this bake places (the final write per cell), the overlap claims and
     * the detected leaves no write touched under one owner, then sweep nearby unclaimed leaves and
     * register them under the owner of the nearest registered log.
     */
    static void registerLeaves(WorldGenLevel level, DetectedTree tree, List<Write> writes, LongOpenHashSet overlapClaims) {
        if (tree.stump.isEmpty()) return;
        long owner = tree.stump.iterator().next().asLong();
        // Final write per cell wins.
        Long2ObjectOpenHashMap<BlockState> finalWrite = new Long2ObjectOpenHashMap<>();
        // Later writes overwrite earlier ones. A vacated leaf that was not re-placed ends as AIR
        // and is neither registered nor kept.
        for (Write w : writes) finalWrite.put(w.pos().asLong(), w.state());
        List<BlockPos> mine = new ArrayList<>(finalWrite.size() + overlapClaims.size() + tree.leaves.size());
        for (Long2ObjectMap.Entry<BlockState> e : Long2ObjectMaps.fastIterable(finalWrite)) {
            if (TreeBlocks.isLeaf(e.getValue())) mine.add(BlockPos.of(e.getLongKey()));
        }
        for (LongIterator it = overlapClaims.iterator(); it.hasNext();) mine.add(BlockPos.of(it.nextLong()));
        // Detected leaves that no write touched stay ours.
        List<BlockPos> kept = new ArrayList<>(tree.leaves.size());
        for (BlockPos p : tree.leaves) {
            if (!finalWrite.containsKey(p.asLong())) kept.add(p);
        }
        mine.addAll(kept);
        WoodTreeLogs.Lookup reg = WoodTreeLogs.lookup(level);
        WoodTreeLeaves.Lookup claims = WoodTreeLeaves.lookup(level);
        // Flood from our leaves into adjacent unclaimed leaves of the same species that lie near a
        // registered log, up to MAX_SWEPT_LEAVES.
        List<BlockPos> swept = new ArrayList<>();
        if (!mine.isEmpty()) {
            // Species comes from the kept leaves and the written leaves only. Overlap-claim cells
            // add no species.
            Set<Block> species = new HashSet<>();
            for (BlockPos p : kept) species.add(level.getBlockState(p).getBlock());
            for (Long2ObjectMap.Entry<BlockState> e : Long2ObjectMaps.fastIterable(finalWrite)) {
                if (TreeBlocks.isLeaf(e.getValue())) species.add(e.getValue().getBlock());
            }
            // Seeding known keeps the flood out of the tree's own, written and claimed cells.
            // known.add also marks rejected cells, so each cell is tested only once.
            LongOpenHashSet known = new LongOpenHashSet();
            for (BlockPos p : tree.leaves) known.add(p.asLong());
            known.addAll(finalWrite.keySet());
            known.addAll(overlapClaims);
            ArrayDeque<BlockPos> q = new ArrayDeque<>(mine);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // The cap is checked once per dequeued cell, so one cell's 26 neighbours can push
            // swept past the cap, to at most 63 + 26 = 89.
            while (!q.isEmpty() && swept.size() < MAX_SWEPT_LEAVES) {
                BlockPos c = q.poll();
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            m.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                            if (!known.add(m.asLong())) continue;
                            BlockState st = level.getBlockState(m);
                            if (TreeBlocks.isLeaf(st) && species.contains(st.getBlock())
                                && !claims.claimed(m.getX(), m.getY(), m.getZ())
                                && nearRegisteredLog(reg, m)) {
                                BlockPos n = m.immutable();
                                swept.add(n);
                                q.add(n);
                            }
                        }
                    }
                }
            }
        }
        // Our own cells are registered under the stump owner before any swept leaf is handed out.
        WoodTreeLeaves.register(level, owner, mine);
        // Each swept leaf goes to the owner of the nearest registered log within the margin around
        // the swept box, or to this tree when there is none.
        if (!swept.isEmpty()) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos p : swept) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
                minZ = Math.min(minZ, p.getZ());
                maxZ = Math.max(maxZ, p.getZ());
            }
            // A swept leaf was accepted with a registered log within 2 cells, so a 6-cell margin
            // around the swept box still covers those logs.
            int mg = 6;
            List<long[]> logs = new ArrayList<>();
            for (long k : WoodTreeLogs.registeredIn(level, minX - mg, minY - mg, minZ - mg, maxX + mg, maxY + mg, maxZ + mg)) {
                logs.add(new long[]{k, reg.ownerOf(BlockPos.getX(k), BlockPos.getY(k), BlockPos.getZ(k))});
            }
            Map<Long, List<BlockPos>> byOwner = new HashMap<>();
            for (BlockPos leaf : swept) {
                long best = owner;
                double bestD = Double.MAX_VALUE;
                for (long[] lg : logs) {
                    double dx = leaf.getX() - BlockPos.getX(lg[0]);
                    double dy = leaf.getY() - BlockPos.getY(lg[0]);
                    double dz = leaf.getZ() - BlockPos.getZ(lg[0]);
                    double d2 = dx * dx + dy * dy + dz * dz;
                    // The strict comparison keeps the first log found on a distance tie. With no
                    // logs found, the leaf stays with this tree's owner.
                    if (d2 < bestD) {
                        bestD = d2;
                        best = lg[1];
                    }
                }
                byOwner.computeIfAbsent(best, k -> new ArrayList<>()).add(leaf);
            }
            for (Map.Entry<Long, List<BlockPos>> e : byOwner.entrySet()) {
                WoodTreeLeaves.register(level, e.getKey(), e.getValue());
            }
        }
    }

    /** Within 2 cells (Chebyshev) of any registered log. */
    private static boolean nearRegisteredLog(WoodTreeLogs.Lookup reg, BlockPos.MutableBlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (reg.contains(x + dx, y + dy, z + dz)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Remove log writes that are not 26-connected to the stump through the tree's logs and the
     * written logs.
     */
    private static void dropFloatingLogs(DetectedTree tree, List<Write> out) {
        LongOpenHashSet logs = new LongOpenHashSet();
        for (BlockPos p : tree.logs) if (!tree.erased.contains(p)) logs.add(p.asLong());
        for (Write w : out) if (TreeBlocks.isLog(w.state())) logs.add(w.pos().asLong());
        LongOpenHashSet reached = new LongOpenHashSet();
        LongArrayFIFOQueue q = new LongArrayFIFOQueue();
        for (BlockPos s : tree.stump) {
            long sk = s.asLong();
            // If no stump cell is a log in the combined set, nothing is reached and every log
            // write is dropped.
            if (logs.contains(sk) && reached.add(sk)) q.enqueue(sk);
        }
        while (!q.isEmpty()) {
            long p = q.dequeueLong();
            int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        long n = BlockPos.asLong(x + dx, y + dy, z + dz);
                        if (logs.contains(n) && reached.add(n)) q.enqueue(n);
                    }
        }
        out.removeIf(w -> TreeBlocks.isLog(w.state()) && !reached.contains(w.pos().asLong()));
    }

    /**
     * The array is indexed by root size, so rootState accepts only sizes 0 to 3. Each state is
     * built on first use and reused after that.
     */
    private static final BlockState[] ROOT_STATES = new BlockState[4];

    private static BlockState rootState(int size) {
        BlockState st = ROOT_STATES[size];
        if (st == null) {
            st = ModBlocks.ROOT.get().defaultBlockState()
                .setValue(RootBlock.SIZE, size);
            ROOT_STATES[size] = st;
        }
        return st;
    }

    /**
     * Queue one write. Already-vacated cells always take it; otherwise it lands only in air, or as a
     * log replacing one of the tree's own leaves. A leaf meeting an existing leaf records an overlap
     * claim instead.
     */
    private static void place(List<Write> out, WorldGenLevel level, LongOpenHashSet vacated,
                              LongOpenHashSet placed, LongOpenHashSet overlapClaims, LongOpenHashSet ownLeaves, BlockPos pos, BlockState state) {
        long k = pos.asLong();
        // A cell takes only its first place() request. Arms run first, then foliage segments,
        // roots, leaf blobs and vines, so an earlier kind wins a shared cell and later requests
        // are dropped, even with another state.
        if (!placed.add(k)) return;  // overlapping segment / blob layers hit the same cell
        // The expected state is AIR because this cell's vacate write is already earlier in the
        // list. Writes must be applied in list order for that to hold.
        if (vacated.contains(k)) {
            out.add(new Write(pos, AIR, state));
            return;
        }
        BlockState cur = level.getBlockState(pos);
        // A log passing through our own detected leaf replaces it rather than being blocked.
        boolean logThroughOwnLeaf = TreeBlocks.isLog(state) && TreeBlocks.isLeaf(cur) && ownLeaves.contains(k);
        if (!cur.isAir() && !logThroughOwnLeaf) {
            // Only leaf-on-leaf records a claim. A log or root blocked by any other non-air block
            // is dropped without trace.
            if (TreeBlocks.isLeaf(state) && TreeBlocks.isLeaf(cur)) overlapClaims.add(k);
            return;
        }
        out.add(new Write(pos, cur, state));
    }
}
