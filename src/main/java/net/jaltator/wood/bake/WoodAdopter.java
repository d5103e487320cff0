package net.jaltator.wood.bake;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodServerPerf;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.tree.AdoptParams;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodTreeTags;

/**
 * Adoption for pre-existing trees. Loaded chunks are queued on chunk load and processed
 * on the server tick: once the surrounding 3x3 area is loaded, the connected log clusters
 * found in the chunk are checked with a trunk heuristic and each stump of a qualifying
 * tree is tagged as a root via {@link WoodTreeTags}. Each chunk is marked
 * {@code ADOPT_DONE} so it is handled only once.
 */
public final class WoodAdopter {
    private static final int MARGIN_CHUNKS = 1;
    private static final int BASE_PROBE = 48;

    private WoodAdopter() {}

    /**
     * Deferred-adoption queue. A chunk can only be adopted once its whole 3x3
     * neighbourhood is loaded (see {@link #adopt}), so it parks here until a later tick.
     * Written on chunk load, drained on the server tick, hence the lock.
     * Each entry carries {@code fresh}: a brand-new (just-generated) chunk is only marked
     * {@code ADOPT_DONE} and skipped. Pre-existing chunks ({@code fresh=false}) get a real
     * find + adopt.
     */
    private record Job(ServerLevel level, ChunkPos pos, boolean fresh) {}
    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener(WoodAdopter::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(WoodAdopter::onServerTick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Clearing the queue drops jobs that still reference the stopped server's levels.
            synchronized (QUEUE) { QUEUE.clear(); }
        });
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        if (!WoodServerPerf.enabled) { onChunkLoadInner(event); return; }
        final long perfT0 = System.nanoTime();
        final long perfB0 = WoodServerPerf.allocatedBytes();
        try { onChunkLoadInner(event); }
        finally {
            final long bytesAfter = WoodServerPerf.allocatedBytes();
            // A negative reading means no allocation figure, which is reported as -1.
            final long bytesDelta = (perfB0 < 0 || bytesAfter < 0) ? -1L : bytesAfter - perfB0;
            WoodServerPerf.chunkHook(System.nanoTime() - perfT0, bytesDelta, event.isNewChunk());
        }
    }

    /** On chunk load: one attachment read and a queue push. */
    private static void onChunkLoadInner(ChunkEvent.Load event) {
        if (!AdoptParams.adoptEnabled) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        ChunkAccess chunk = event.getChunk();

        // Fast path: chunks already adopted stop here.
        if (Boolean.TRUE.equals(chunk.getData(ModAttachments.ADOPT_DONE))) return;

        // Push and return; neighbour chunks may not be loaded yet, so the actual
        // adoption runs later on the server tick.
        synchronized (QUEUE) {
            QUEUE.add(new Job(sl, chunk.getPos(), event.isNewChunk()));
        }
    }

    /** On server tick, adopt up to {@code adoptChunksPerTick} queued chunks. Fresh chunks
     *  are only marked done and don't count against the budget. */
    private static void onServerTick(ServerTickEvent.Post event) {
        // The floor of 1 means a zero or negative setting still makes progress.
        int budget = Math.max(1, AdoptParams.adoptChunksPerTick);
        while (budget > 0) {
            Job job;
            synchronized (QUEUE) { job = QUEUE.poll(); }
            if (job == null) return;
            // Disabled and fresh jobs don't decrement the budget, so one tick can drain any number
            // of them.
            if (!AdoptParams.adoptEnabled) continue;  // drain quietly when disabled
            if (job.fresh()) { markDone(job.level(), job.pos()); continue; }  // just-generated: only marked done
            final long perfT0 = System.nanoTime();
            adopt(job.level(), job.pos());
            WoodServerPerf.adopt(System.nanoTime() - perfT0);
            budget--;
        }
    }

    /** Fast-forward a just-generated chunk through adoption without scanning it. */
    private static void markDone(ServerLevel level, ChunkPos pos) {
        // The chunk may have unloaded since it was queued. ADOPT_DONE then stays unset, so it is
        // queued again on its next load.
        if (level.getChunkSource().hasChunk(pos.x(), pos.z())) {
            level.getChunk(pos.x(), pos.z()).setData(ModAttachments.ADOPT_DONE, Boolean.TRUE);
        }
    }

    /**
     * Tag the natural trees found in the columns of {@code pos}. Log clusters are flooded
     * within the surrounding 3×3 chunks; if any of those chunks is still unloaded the job
     * is re-queued and retried later, unless the chunk itself has unloaded.
     */
    private static void adopt(ServerLevel level, ChunkPos pos) {
        // Full-neighbourhood gate: re-queue until the 3x3 area is loaded. ADOPT_DONE stays
        // unset meanwhile.
        if (!areaLoaded(level, pos)) {
            // The job goes to the back of the queue with fresh=false. Each failed attempt still
            // costs one unit of the tick budget. A chunk that has unloaded is dropped: it is
            // queued again on its next load.
            if (level.getChunkSource().hasChunk(pos.x(), pos.z())) {
                synchronized (QUEUE) { QUEUE.add(new Job(level, pos, false)); }
            }
            return;
        }

        ChunkAccess chunk = level.getChunk(pos.x(), pos.z());
        // The same chunk can be queued more than once, for example after an unload and reload. The
        // flag is set before scanning, so a chunk without trees is still done once.
        if (Boolean.TRUE.equals(chunk.getData(ModAttachments.ADOPT_DONE))) return;
        chunk.setData(ModAttachments.ADOPT_DONE, Boolean.TRUE);

        // Chunks that already carry tree roots are skipped.
        if (chunk.hasData(ModAttachments.TREE_ROOTS)
                && !chunk.getData(ModAttachments.TREE_ROOTS).isEmpty()) return;

        // These are the block bounds of the 3x3 chunk area that areaLoaded checked, so the flood
        // never reads outside it. For example, pos.x 2 gives minX 16 and maxX 63. Y is not
        // bounded.
        int minX = (pos.x() - MARGIN_CHUNKS) << 4, maxX = ((pos.x() + MARGIN_CHUNKS) << 4) + 15;
        int minZ = (pos.z() - MARGIN_CHUNKS) << 4, maxZ = ((pos.z() + MARGIN_CHUNKS) << 4) + 15;
        // This set is shared by all 256 columns, so a cluster reaching several columns is flooded
        // and judged only once. It also holds logs that lie in neighbour chunks.
        Set<Long> visited = new HashSet<>();
        final var m = new BlockPos.MutableBlockPos();
        int adopted = 0;

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = (pos.x() << 4) + lx, z = (pos.z() << 4) + lz;
                int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz);
                // Scan down from the heightmap top for the first unvisited log, at most
                // 48 blocks deep.
                for (int y = top; y > top - BASE_PROBE; y--) {
                    m.set(x, y, z);
                    // An already-visited log does not end the column. The scan keeps going down
                    // for an unvisited one.
                    if (!TreeBlocks.isLog(level.getBlockState(m)) || visited.contains(m.asLong())) continue;

                    // Flood the connected log cluster once.
                    List<BlockPos> cluster = flood(level, m.immutable(), visited, minX, maxX, minZ, maxZ);
                    BlockPos base = baseOf(cluster);
                    // looksLikeTree overwrites m. That is harmless only because the column loop
                    // breaks right after and never reads m again.
                    if (base != null && looksLikeTree(level, cluster, base, m)) {
                        adopted += tagEachStump(level, cluster);
                    }
                    // This breaks even when the cluster was rejected, so lower logs in the same
                    // column are not tried.
                    break; // first log in this column decides it
                }
            }
        }
        if (adopted > 0) {
            TactileWood.LOGGER.debug("Tactile: Wood — chunk {} adopted: {} pre-existing tree(s) tagged.",
                    pos, adopted);
        }
    }

    /** True when the 3×3 chunks around {@code pos} are all loaded. */
    private static boolean areaLoaded(ServerLevel level, ChunkPos pos) {
        for (int dx = -MARGIN_CHUNKS; dx <= MARGIN_CHUNKS; dx++)
            for (int dz = -MARGIN_CHUNKS; dz <= MARGIN_CHUNKS; dz++)
                if (!level.getChunkSource().hasChunk(pos.x() + dx, pos.z() + dz)) return false;
        return true;
    }

    /** Bounded connected-log flood (26-neighbourhood) within the given x/z bounds. */
    private static List<BlockPos> flood(ServerLevel level, BlockPos seed, Set<Long> visited,
                                        int minX, int maxX, int minZ, int maxZ) {
        List<BlockPos> out = new ArrayList<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(seed); visited.add(seed.asLong()); out.add(seed);
        // Stop one past adoptMaxLogs so that looksLikeTree's n > adoptMaxLogs test rejects any
        // cluster cut short here. For example, adoptMaxLogs 200 gives cap 201. The size is only
        // checked per dequeued log, so out can overshoot cap by up to 26, but it stays above the
        // limit.
        final int cap = Math.max(16, AdoptParams.adoptMaxLogs) + 1;
        final var m = new BlockPos.MutableBlockPos();
        while (!q.isEmpty() && out.size() < cap) {
            BlockPos p = q.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        // The offset (0,0,0) is the current log itself.
                        if ((dx | dy | dz) == 0) continue;
                        int nx = p.getX() + dx, ny = p.getY() + dy, nz = p.getZ() + dz;
                        if (nx < minX || nx > maxX || nz < minZ || nz > maxZ) continue;
                        m.set(nx, ny, nz);
                        if (visited.contains(m.asLong()) || !TreeBlocks.isLog(level.getBlockState(m))) continue;
                        BlockPos n = m.immutable();
                        visited.add(n.asLong()); out.add(n); q.add(n);
                    }
        }
        return out;
    }

    /**
     * Splits the {@code cluster} into stumps ({@link TreeScanner#findStumps}) and tags the
     * lowest log of each untagged stump as a root. Returns how many roots were tagged.
     */
    private static int tagEachStump(ServerLevel level, List<BlockPos> cluster) {
        int tagged = 0;
        // LinkedHashSet keeps the flood order of the cluster.
        for (var stump : TreeScanner.findStumps(level, new LinkedHashSet<>(cluster))) {
            if (stump.isEmpty()) continue;
            // Already tagged: leave it.
            if (WoodTreeTags.stumpTagged(level, stump)) continue;
            BlockPos root = null;  // lowest log = the root for this stump
            for (BlockPos p : stump) if (root == null || p.getY() < root.getY()) root = p;
            WoodTreeTags.tagRoot(level, root);
            tagged++;
        }
        return tagged;
    }

    /** The base: the first lowest log of the cluster. */
    private static BlockPos baseOf(List<BlockPos> cluster) {
        // The strict < keeps the earliest lowest log in flood order when several share the minimum
        // y.
        BlockPos best = null;
        for (BlockPos p : cluster)
            if (best == null || p.getY() < best.getY()) best = p;
        return best;
    }

    /**
     * The trunk heuristic: log count, vertical span, optional ground contact below the
     * base and a minimum number of leaves around the logs, all from {@link AdoptParams}.
     */
    private static boolean looksLikeTree(ServerLevel level, List<BlockPos> cluster, BlockPos base,
                                         BlockPos.MutableBlockPos m) {
        int n = cluster.size();
        if (n > AdoptParams.adoptMaxLogs) return false;

        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos p : cluster) { minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY()); }
        // The span counts both ends. Logs from y 64 to y 70 give a height of 7.
        if ((maxY - minY) + 1 < AdoptParams.adoptMinHeight) return false;

        if (AdoptParams.adoptNeedGround) {
            // Needs an occluding, non-log block below the base.
            m.set(base.getX(), base.getY() - 1, base.getZ());
            BlockState below = level.getBlockState(m);
            // Air and leaves fail canOcclude. A log below fails even though it occludes.
            if (!below.canOcclude() || TreeBlocks.isLog(below)) return false;
        }

        // Count distinct leaves adjacent to the cluster.
        int leaves = 0;
        // Neighbourhoods of adjacent logs overlap, so each leaf position is counted once. With
        // adoptMinLeaves at 0 or below, at least one leaf is still needed, because true is
        // returned only on finding a leaf.
        Set<Long> counted = new HashSet<>();
        for (BlockPos p : cluster) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        m.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        if (counted.contains(m.asLong()) || !TreeBlocks.isLeaf(level.getBlockState(m))) continue;
                        counted.add(m.asLong());
                        if (++leaves >= AdoptParams.adoptMinLeaves) return true;
                    }
        }
        return false;
    }
}
