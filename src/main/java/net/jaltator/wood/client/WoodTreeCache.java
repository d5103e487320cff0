package net.jaltator.wood.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodChops;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;

/**
 * Client cache of the scanned trees, one entry per root chunk (the chunk holding the tagged
 * roots). Chunks are watched for their synced tree data; a chunk that arrives, or whose data
 * changes, is queued, and so are the root chunks whose trees the block changes reaching the client
 * level touch (drained within the block budget). The queue is scanned on a background thread with
 * {@link WoodDebugParams#scanAsync}, its results applied on the client tick within the scan budget;
 * without it, the queue is scanned on the client tick within the scan budget. Each scan is pushed
 * to {@link WoodSectionIndex}, and the sections it changes are marked dirty.
 *
 * <p>Everything here runs on the client thread, except {@link #stampBuilt}, the readers of
 * {@link #trees} and the background scans.</p>
 */
public final class WoodTreeCache {
    private WoodTreeCache() {}

    // Queue reasons, as the perf log names them.
    private static final String LOAD = "arrivee";
    private static final String BLOCK = "bloc change";
    private static final String SETTLE = "etablissement";
    private static final String FORCE = "re-recu";

    /** Re-scans a root chunk may get while its neighbours arrive. */
    private static final int SETTLE_TRIES = 100;
    /** Ticks a section marked dirty may go unbuilt before it is marked once more. */
    private static final int REMARK_AFTER = 40;
    /** Most sections re-marked in one tick. */
    private static final int REMARK_MAX = 64;
    /** Ticks between two LOD sweeps. */
    private static final int LOD_EVERY = 10;

    /** A root chunk's trees, the chunks they cover, and when and why they were scanned. */
    private record Entry(List<DetectedTree> trees, Set<Long> cover, long scanned, String why) {}

    /** A background scan of a root chunk: its trees, or null when the chunk was gone. */
    private record Scanned(ClientLevel level, long key, String why, List<DetectedTree> trees) {}

    /** What a loaded chunk last showed of its synced tree data. */
    private static final class Watch {
        Object[] refs;
        int hash;
        List<ModAttachments.Chop> chops;
    }

    /** The level the cache holds trees of; null outside a world. */
    private static ClientLevel level;
    private static long ticks;

    private static final Map<Long, Entry> ENTRIES = new HashMap<>();
    private static final Map<Long, Watch> WATCH = new HashMap<>();
    /** Root chunks waiting for a scan, with the reason they were queued. */
    private static final Map<Long, String> QUEUE = new LinkedHashMap<>();
    /** Changed log and leaf positions not drained yet, by chunk. */
    private static final Map<Long, Set<Long>> BLOCKS = new LinkedHashMap<>();
    /** The background scanner, and the scans it finished that wait for a client tick. */
    private static final ExecutorService SCANNER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Tactile: Wood scan");
        t.setDaemon(true);
        return t;
    });
    private static final Queue<Scanned> DONE = new ConcurrentLinkedQueue<>();
    private static final Map<Long, Integer> TRIES = new HashMap<>();
    /** Settling re-scans per root chunk since the perf window began. */
    private static final Map<Long, Integer> SETTLE_HITS = new HashMap<>();
    /** Log (and stump) position to the cached tree holding it. */
    private static final Map<Long, DetectedTree> LOG_TREE = new HashMap<>();
    /** Sections marked dirty and not yet built, with the tick they were marked. */
    private static final Map<Long, Long> PENDING = new ConcurrentHashMap<>();
    /** Last LOD band seen per indexed section. */
    private static final Map<Long, Integer> LOD = new HashMap<>();
    /** Immutable snapshot of every cached tree, replaced on each change. */
    private static volatile List<DetectedTree> all = List.of();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            if (e.getLevel() instanceof ClientLevel cl) onLoad(cl, e.getChunk());
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            if (e.getLevel() instanceof ClientLevel cl) onUnload(cl, e.getChunk());
        });
    }

    /** Queues every watched chunk with roots for a fresh scan, with the current settings. */
    public static void refresh() {
        TRIES.clear();
        for (var e : WATCH.entrySet()) if (hasRoots(e.getValue())) queue(e.getKey(), FORCE);
    }

    /** A block of the client level changed: a log or leaf, before or after, is kept for the drain. */
    public static void blockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || !TreeBlocks.isLog(oldState) && !TreeBlocks.isLog(newState)
                && !TreeBlocks.isLeaf(oldState) && !TreeBlocks.isLeaf(newState)) return;
        BLOCKS.computeIfAbsent(key(pos.getX() >> 4, pos.getZ() >> 4), k -> new HashSet<>()).add(pos.asLong());
    }

    /** True when the cached tree holding this log has it as a side branch or a fork tip. */
    public static boolean isBranch(BlockPos pos) {
        DetectedTree tree = LOG_TREE.get(pos.asLong());
        if (tree == null) return false;
        DetectedTree.Role role = tree.roles.get(pos);
        return role == DetectedTree.Role.BRANCH || role == DetectedTree.Role.BRANCH_TIP;
    }

    /** Marks the tree sections within a block of {@code pos} dirty, so a chop notch shows. */
    public static void remeshAround(BlockPos pos) {
        Set<Long> sections = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    long sk = SectionPos.asLong((pos.getX() + dx) >> 4, (pos.getY() + dy) >> 4, (pos.getZ() + dz) >> 4);
                    if (WoodSectionIndex.has(sk)) sections.add(sk);
                }
        mark(sections);
    }

    /** Every cached tree; an immutable snapshot, safe to keep for a later draw. */
    public static List<DetectedTree> trees() {
        return all;
    }

    /** The cached tree whose logs or stump hold {@code pos}, or null. */
    public static DetectedTree cachedCovering(BlockPos pos) {
        return LOG_TREE.get(pos.asLong());
    }

    /** One line on a root chunk's entry, for the scan test. */
    public static String entryDebug(int chunkX, int chunkZ) {
        long key = key(chunkX, chunkZ);
        String queued = QUEUE.containsKey(key) ? ", queued (" + QUEUE.get(key) + ")" : "";
        Entry e = ENTRIES.get(key);
        if (e == null) return "no entry" + queued;
        int logs = 0;
        for (DetectedTree t : e.trees()) logs += t.logs.size();
        return e.trees().size() + " tree(s), " + logs + " logs, scanned " + (ticks - e.scanned()) + " ticks ago ("
                + e.why() + "), settling " + TRIES.getOrDefault(key, 0) + "/" + SETTLE_TRIES + queued;
    }

    /** Starts a new settle watch; called with each perf window. */
    static void resetSettleWatch() {
        SETTLE_HITS.clear();
    }

    static String debugSizes() {
        return "cache: entrees " + ENTRIES.size() + ", arbres " + all.size() + ", buches " + LOG_TREE.size()
                + ", chunks suivis " + WATCH.size() + ", file " + QUEUE.size() + ", a batir " + PENDING.size();
    }

    /** A section holding tree logs or leaves was built. */
    static void stampBuilt(long sectionKey) {
        PENDING.remove(sectionKey);
    }

    // -- tick --

    private static void tick() {
        long t0 = System.nanoTime();
        long a0 = WoodFreezeProbe.measuring() ? WoodFreezeProbe.allocatedBytes() : -1L;
        ticks++;
        adopt(Minecraft.getInstance().level);
        if (level != null) {
            poll();
            drainBlocks();
            drain();
            remark();
            if (ticks % LOD_EVERY == 0) lodSweep();
            WoodFallAnim.tick();
        }
        WoodClientPerf.queueSize = QUEUE.size();
        WoodClientPerf.tick();
        WoodFreezeProbe.tickCost(System.nanoTime() - t0);
        if (a0 >= 0L) WoodFreezeProbe.tickAlloc(WoodFreezeProbe.allocatedBytes() - a0);
    }

    /** Switches to another level (or none): everything cached for the previous one goes. */
    private static void adopt(ClientLevel now) {
        if (now == level) return;
        level = now;
        ENTRIES.clear();
        WATCH.clear();
        QUEUE.clear();
        BLOCKS.clear();
        TRIES.clear();
        LOG_TREE.clear();
        PENDING.clear();
        LOD.clear();
        all = List.of();
        WoodSectionIndex.clear();
        WoodFallAnim.clear();
        WoodChops.clientClear();
    }

    /** Compares each watched chunk's tree data with what it showed last; a change queues the trees it touches. */
    private static void poll() {
        for (var e : WATCH.entrySet()) {
            long key = e.getKey();
            Watch w = e.getValue();
            ChunkAccess chunk = level.getChunkSource().getChunk((int) (key >> 32), (int) key, ChunkStatus.FULL, false);
            if (chunk == null) continue;
            List<ModAttachments.Chop> chops = data(chunk, ModAttachments.CHOPS);
            if (chops != w.chops) {
                // The notches of the old and the new records are redrawn.
                Set<BlockPos> notched = new HashSet<>();
                for (List<ModAttachments.Chop> l : Arrays.asList(w.chops, chops))
                    if (l != null) for (ModAttachments.Chop c : l) notched.add(BlockPos.of(c.pos()));
                w.chops = chops;
                WoodChops.clientSync(chunk);
                for (BlockPos p : notched) remeshAround(p);
            }
            Object[] refs = refs(chunk);
            // Synced data comes as new objects, so an unchanged reference means unchanged data.
            if (sameRefs(refs, w.refs)) continue;
            w.refs = refs;
            WoodClientPerf.blockEvents++;
            int hash = contentHash(refs);
            if (hash == w.hash) continue;
            w.hash = hash;
            WoodClientPerf.blockEventsKept++;
            if (ENTRIES.containsKey(key) || hasRoots(w)) queue(key, FORCE);
            for (var c : ENTRIES.entrySet())
                if (c.getKey() != key && c.getValue().cover().contains(key)) queue(c.getKey(), BLOCK);
        }
    }

    /**
     * Drains the changed blocks a chunk at a time until the tick's block budget is spent, at least
     * one chunk a tick: each queues the root chunks whose trees it touches.
     */
    private static void drainBlocks() {
        if (BLOCKS.isEmpty()) return;
        long t0 = System.nanoTime();
        long budget = (long) (WoodDebugParams.blockBudgetMs * 1_000_000L);
        WoodTreeLogs.Lookup logs = WoodTreeLogs.lookup(level);
        do {
            var it = BLOCKS.entrySet().iterator();
            var next = it.next();
            it.remove();
            long chunk = next.getKey();
            // The trees cached over this chunk, and those the changed blocks are registered to.
            for (var c : ENTRIES.entrySet()) if (c.getValue().cover().contains(chunk)) queue(c.getKey(), BLOCK);
            for (long p : next.getValue()) {
                BlockPos pos = BlockPos.of(p);
                long owner = logs.ownerOf(pos.getX(), pos.getY(), pos.getZ());
                if (owner != 0L) queueOwner(owner);
                for (long o : WoodTreeLeaves.claimsAt(level, pos)) queueOwner(o);
            }
        } while (!BLOCKS.isEmpty() && System.nanoTime() - t0 < budget);
    }

    /** Queues the root chunk of a tree id (its stump position), when it has roots or cached trees. */
    private static void queueOwner(long owner) {
        long key = key(BlockPos.getX(owner) >> 4, BlockPos.getZ(owner) >> 4);
        Watch w = WATCH.get(key);
        if (ENTRIES.containsKey(key) || w != null && hasRoots(w)) queue(key, BLOCK);
    }

    /**
     * Scans queued root chunks until the tick's scan budget is spent, at least one a tick. In the
     * background: the queue goes to the scanner, and finished scans are applied within the budget.
     */
    private static void drain() {
        if (WoodDebugParams.scanAsync) {
            for (var e : QUEUE.entrySet()) submit(e.getKey(), e.getValue());
            QUEUE.clear();
        }
        if (QUEUE.isEmpty() && DONE.isEmpty()) return;
        long t0 = System.nanoTime();
        long a0 = WoodFreezeProbe.measuring() ? WoodFreezeProbe.allocatedBytes() : -1L;
        long budget = (long) (WoodDebugParams.scanBudgetMs * 1_000_000L);
        Scanned done;
        while ((done = DONE.poll()) != null) {
            // A result for a level left or a chunk unloaded meanwhile is dropped.
            if (done.level() == level && WATCH.containsKey(done.key())) apply(done.key(), done.why(), done.trees());
            if (System.nanoTime() - t0 >= budget) break;
        }
        while (!QUEUE.isEmpty() && System.nanoTime() - t0 < budget) {
            var it = QUEUE.entrySet().iterator();
            var next = it.next();
            it.remove();
            scan(next.getKey(), next.getValue());
        }
        if (a0 >= 0L) WoodFreezeProbe.drainAlloc(WoodFreezeProbe.allocatedBytes() - a0, System.nanoTime() - t0);
    }

    /** Hands a root chunk's scan to the background scanner; DONE gets its result. */
    private static void submit(long key, String why) {
        ClientLevel at = level;
        SCANNER.execute(() -> {
            long t0 = System.nanoTime();
            List<DetectedTree> trees = scanTrees(at, key);
            WoodClientPerf.SCAN_WORKER_NANOS.addAndGet(System.nanoTime() - t0);
            DONE.add(new Scanned(at, key, why, trees));
        });
    }

    /** Scans a root chunk on the client thread and applies its trees. */
    private static void scan(long key, String why) {
        long t0 = System.nanoTime();
        List<DetectedTree> trees = scanTrees(level, key);
        long dt = System.nanoTime() - t0;
        WoodClientPerf.scanNanos += dt;
        WoodClientPerf.scanMaxNanos = Math.max(WoodClientPerf.scanMaxNanos, dt);
        apply(key, why, trees);
    }

    /** The trees of a root chunk's tagged roots, or null when the chunk is not loaded; on either thread. */
    private static List<DetectedTree> scanTrees(ClientLevel at, long key) {
        ChunkAccess chunk = at.getChunkSource().getChunk((int) (key >> 32), (int) key, ChunkStatus.FULL, false);
        if (chunk == null) return null;
        List<DetectedTree> trees = new ArrayList<>();
        Set<BlockPos> taken = new HashSet<>();
        Set<Long> roots = data(chunk, ModAttachments.TREE_ROOTS);
        if (roots != null) for (long r : roots) {
            BlockPos seed = logAt(at, BlockPos.of(r));
            // Two roots of one tree give it once.
            if (seed == null || taken.contains(seed)) continue;
            DetectedTree tree = TreeScanner.scan(at, seed);
            if (tree.logs.isEmpty()) continue;
            taken.addAll(tree.logs);
            trees.add(tree);
        }
        return trees;
    }

    /** Pushes a root chunk's scanned trees to the section index and the cache. */
    private static void apply(long key, String why, List<DetectedTree> trees) {
        if (trees == null) {
            // Gone before its turn.
            WoodClientPerf.queuePurged++;
            drop(key);
            return;
        }
        if (SETTLE.equals(why)) settleWatch(key);
        WoodClientPerf.scanCount++;
        if (trees.isEmpty()) {
            drop(key);
            return;
        }
        long t1 = System.nanoTime();
        WoodSectionIndex.Applied applied = WoodSectionIndex.update(key, trees);
        long applyNanos = System.nanoTime() - t1;
        if (applyNanos > WoodClientPerf.applyMaxNanos) {
            WoodClientPerf.applyMaxNanos = applyNanos;
            WoodClientPerf.applyMaxTrees = trees.size();
            WoodClientPerf.applyMaxSections = applied.sections().size();
        }
        if (applied.changed()) {
            WoodClientPerf.dirtyScan += applied.sections().size();
            mark(applied.sections());
        } else WoodClientPerf.scanIdentical++;
        Entry old = ENTRIES.put(key, new Entry(List.copyOf(trees), cover(trees), ticks, why));
        if (old != null) unlink(old);
        for (DetectedTree t : trees) {
            for (BlockPos p : t.logs) LOG_TREE.put(p.asLong(), t);
            for (BlockPos p : t.stump) LOG_TREE.put(p.asLong(), t);
        }
        publish();
    }

    /** The log a root stands for: the root itself, else the block above or below. */
    private static BlockPos logAt(ClientLevel at, BlockPos root) {
        for (int dy : new int[]{0, 1, -1}) {
            BlockPos p = root.above(dy);
            if (TreeBlocks.isLog(at.getBlockState(p))) return p;
        }
        return null;
    }

    /** Forgets a root chunk's trees and takes them out of the section index. */
    private static void drop(long key) {
        Entry old = ENTRIES.remove(key);
        if (old == null) return;
        unlink(old);
        mark(WoodSectionIndex.remove(key));
        publish();
    }

    private static void unlink(Entry e) {
        for (DetectedTree t : e.trees()) {
            for (BlockPos p : t.logs) LOG_TREE.remove(p.asLong(), t);
            for (BlockPos p : t.stump) LOG_TREE.remove(p.asLong(), t);
        }
    }

    private static void publish() {
        List<DetectedTree> out = new ArrayList<>();
        for (Entry e : ENTRIES.values()) out.addAll(e.trees());
        all = List.copyOf(out);
    }

    /** Chunks the trees' logs and leaves lie in: a data change there re-scans them. */
    private static Set<Long> cover(List<DetectedTree> trees) {
        Set<Long> out = new HashSet<>();
        for (DetectedTree t : trees) {
            for (BlockPos p : t.logs) out.add(key(p.getX() >> 4, p.getZ() >> 4));
            for (BlockPos p : t.leaves) out.add(key(p.getX() >> 4, p.getZ() >> 4));
        }
        return out;
    }

    private static void queue(long key, String why) {
        if (QUEUE.putIfAbsent(key, why) != null) return;
        switch (why) {
            case LOAD -> WoodClientPerf.queuedLoad++;
            case BLOCK -> WoodClientPerf.queuedBlock++;
            case SETTLE -> WoodClientPerf.queuedSettling++;
            default -> WoodClientPerf.queuedForce++;
        }
    }

    /** Counts a settling re-scan and keeps the window's worst in the perf log. */
    private static void settleWatch(long key) {
        int hits = SETTLE_HITS.merge(key, 1, Integer::sum);
        int tries = TRIES.merge(key, 1, Integer::sum);
        if (hits <= WoodClientPerf.settleWorstHits) return;
        WoodClientPerf.settleWorstHits = hits;
        WoodClientPerf.settleWorstTries = tries;
        WoodClientPerf.settleWorstChunk = (int) (key >> 32) + ", " + (int) key;
        WoodClientPerf.settleWorstWhy = "voisin arrive";
    }

    // -- dirty sections --

    /** Marks sections dirty and remembers them until they are built. */
    private static void mark(Set<Long> sections) {
        if (sections.isEmpty()) return;
        WoodSectionRenderer.markDirty(sections);
        for (long sk : sections) PENDING.put(sk, ticks);
    }

    /** Marks once more the sections still unbuilt REMARK_AFTER ticks after their mark. */
    private static void remark() {
        if (PENDING.isEmpty()) return;
        long t0 = System.nanoTime();
        Set<Long> again = new HashSet<>();
        for (var it = PENDING.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (ticks - e.getValue() < REMARK_AFTER) continue;
            long sk = e.getKey();
            if (!WoodSectionIndex.has(sk) && !WoodSectionIndex.hasLeaves(sk)) {
                // Nothing of ours left to build there.
                it.remove();
                WoodClientPerf.dirtyRemarkSkipped++;
            } else if (again.size() >= REMARK_MAX) {
                WoodClientPerf.dirtyRemarkDeferred++;
            } else {
                // Only one retry: the section is no longer watched after this mark.
                it.remove();
                again.add(sk);
            }
        }
        WoodClientPerf.dirtyRemark += again.size();
        WoodSectionRenderer.markDirty(again);
        long dt = System.nanoTime() - t0;
        WoodClientPerf.remarkNanos += dt;
        WoodClientPerf.remarkMaxNanos = Math.max(WoodClientPerf.remarkMaxNanos, dt);
    }

    /** Re-marks the sections whose distance band changed since the last sweep, so detail cylinders come and go. */
    private static void lodSweep() {
        long t0 = System.nanoTime();
        Set<Long> seen = new HashSet<>();
        Set<Long> crossed = new HashSet<>();
        WoodSectionIndex.forEachSection(sk -> {
            if (!seen.add(sk)) return;
            int band = WoodSectionRenderer.lodBand(sk);
            // No camera yet: nothing to compare.
            if (band < 0) return;
            Integer was = LOD.put(sk, band);
            if (was != null && was != band) crossed.add(sk);
        });
        LOD.keySet().retainAll(seen);
        WoodClientPerf.dirtyLod += crossed.size();
        WoodSectionRenderer.markDirty(crossed);
        long dt = System.nanoTime() - t0;
        WoodClientPerf.lodNanos += dt;
        WoodClientPerf.lodMaxNanos = Math.max(WoodClientPerf.lodMaxNanos, dt);
        WoodClientPerf.lodPasses++;
        WoodClientPerf.lodSectionsSeen += seen.size();
    }

    // -- chunks --

    private static void onLoad(ClientLevel cl, ChunkAccess chunk) {
        long t0 = System.nanoTime();
        long a0 = WoodFreezeProbe.measuring() ? WoodFreezeProbe.allocatedBytes() : -1L;
        adopt(cl);
        int cx = chunk.getPos().x(), cz = chunk.getPos().z();
        long key = key(cx, cz);
        Watch w = new Watch();
        w.refs = refs(chunk);
        w.hash = contentHash(w.refs);
        w.chops = data(chunk, ModAttachments.CHOPS);
        WATCH.put(key, w);
        WoodChops.clientSync(chunk);
        if (hasRoots(w)) queue(key, LOAD);
        // Trees next door may reach into this chunk, which their scan saw empty.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                long n = key(cx + dx, cz + dz);
                if (n != key && ENTRIES.containsKey(n) && TRIES.getOrDefault(n, 0) < SETTLE_TRIES) queue(n, SETTLE);
            }
        if (a0 >= 0L) WoodFreezeProbe.handlerAlloc(WoodFreezeProbe.allocatedBytes() - a0, System.nanoTime() - t0);
    }

    private static void onUnload(ClientLevel cl, ChunkAccess chunk) {
        if (cl != level) return;
        long key = key(chunk.getPos().x(), chunk.getPos().z());
        WATCH.remove(key);
        TRIES.remove(key);
        if (QUEUE.remove(key) != null) WoodClientPerf.queuePurged++;
        drop(key);
    }

    /** Same packing as the tree registries: chunk X in the high int, chunk Z in the low int. */
    private static long key(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** The chunk's attachment, or null without creating one. */
    private static <T> T data(ChunkAccess chunk, Supplier<AttachmentType<T>> type) {
        return chunk.hasData(type) ? chunk.getData(type) : null;
    }

    /** The synced data a tree scan reads from a chunk. */
    private static Object[] refs(ChunkAccess chunk) {
        return new Object[]{data(chunk, ModAttachments.TREE_ROOTS), data(chunk, ModAttachments.TREE_LOGS),
                data(chunk, ModAttachments.TREE_LEAVES), data(chunk, ModAttachments.BAKED_STUMPS),
                data(chunk, ModAttachments.TREE_MODELS)};
    }

    private static boolean sameRefs(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    private static boolean hasRoots(Watch w) {
        return w.refs[0] instanceof Set<?> roots && !roots.isEmpty();
    }

    /** Content hash of the data; maps are hashed by hand, since leaf claims are arrays. */
    private static int contentHash(Object[] refs) {
        int h = 1;
        for (Object o : refs) {
            int v = 0;
            if (o instanceof Map<?, ?> m) {
                for (var e : m.entrySet())
                    v += Objects.hashCode(e.getKey()) ^ (e.getValue() instanceof long[] a ? Arrays.hashCode(a) : Objects.hashCode(e.getValue()));
            } else v = Objects.hashCode(o);
            h = 31 * h + v;
        }
        return h;
    }
}
