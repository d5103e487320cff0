package net.jaltator.wood.tree;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.jaltator.wood.bake.WoodBaker;
import net.jaltator.wood.registry.ModAttachments;

/**
 * Marks tree roots in chunk attachments, together with each root's case and model ids, keyed by the
 * root's packed position.
 */
public final class WoodTreeTags {

    private WoodTreeTags() {}

    /** Set true while an import places its blocks, so {@link #tagRoot} records the marks
     * but skips baking and enqueuing. */
    public static volatile boolean importing;

    /** Mark the origin as a root, without a case. */
    public static void tagRoot(WorldGenLevel level, BlockPos origin) { tagRoot(level, origin, null); }

    /** Mark a root and its case ({@code null} = no case). The case persists in
     * {@link ModAttachments#TREE_CASES}. Re-marking an existing root only updates its case;
     * the bake is not started again. */
    public static void tagRoot(WorldGenLevel level, BlockPos origin, String caseName) {
        ChunkAccess chunk = level.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
        long packed = origin.asLong();
        // The case is recorded even when the root mark is already there.
        if (caseName != null) {
            var cases = chunk.getData(ModAttachments.TREE_CASES);
            if (!caseName.equals(cases.get(packed))) {
                cases.put(packed, caseName);
                chunk.setData(ModAttachments.TREE_CASES, cases);
            }
        }
        Set<Long> current = chunk.getData(ModAttachments.TREE_ROOTS);
        // An already tagged root returns here, so re-tagging never enqueues or bakes a second
        // time.
        if (current.contains(packed)) {
            return;
        }
        current.add(packed);
        chunk.setData(ModAttachments.TREE_ROOTS, current);
        // During an import the mark is kept but baking is left to the import.
        if (importing) {
            return;
        }
        // Level types other than these two only get the mark, with no bake or queue entry.
        if (level instanceof ServerLevel sl) {
            // immutable() so that a mutable origin the caller reuses cannot change the queued
            // position.
            WoodBaker.enqueue(sl, origin.immutable());
        } else if (level instanceof WorldGenRegion region) {
            // In a worldgen region: bake in place when enabled and not deferred, otherwise
            // hand the root to the level to bake later.
            BlockPos root = origin.immutable();
            if (AdoptParams.bakeAtGenEnabled) {
                // Bake in place only when deferAtGen returns false. When it returns true, or
                // baking at generation is off, the root falls through to deferFromWorldgen.
                if (!WoodBaker.deferAtGen(region.getLevel(), root)) {
                    WoodBaker.bakeAtGen(region, root);
                    return;
                }
            }
            WoodBaker.deferFromWorldgen(region.getLevel(), root);
        }
    }

    /** Remove a root's tag, if present. Its case and model stay recorded; see {@link #forgetRoot}. */
    public static void untagRoot(net.minecraft.world.level.LevelReader level, BlockPos root) {
        var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
        if (!chunk.hasData(ModAttachments.TREE_ROOTS)) return;
        Set<Long> current = chunk.getData(ModAttachments.TREE_ROOTS);
        if (!current.contains(root.asLong())) return;
        // Remove from a copy and store that copy, so the set previously returned by getData is
        // left unchanged.
        Set<Long> updated = new HashSet<>(current);
        updated.remove(root.asLong());
        chunk.setData(ModAttachments.TREE_ROOTS, updated);
    }

    public static void forgetRoot(net.minecraft.world.level.LevelReader level, BlockPos root) {
        untagRoot(level, root);
        // Drop the case AND model keyed by this origin as well.
        var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
        long packed = root.asLong();
        if (chunk.hasData(ModAttachments.TREE_CASES) && chunk.getData(ModAttachments.TREE_CASES).containsKey(packed)) {
            // The same copy-then-store pattern applies for the case map and the model map below.
            java.util.Map<Long, String> up = new java.util.HashMap<>(chunk.getData(ModAttachments.TREE_CASES));
            up.remove(packed);
            chunk.setData(ModAttachments.TREE_CASES, up);
        }
        if (chunk.hasData(ModAttachments.TREE_MODELS) && chunk.getData(ModAttachments.TREE_MODELS).containsKey(packed)) {
            java.util.Map<Long, String> up = new java.util.HashMap<>(chunk.getData(ModAttachments.TREE_MODELS));
            up.remove(packed);
            chunk.setData(ModAttachments.TREE_MODELS, up);
        }
    }

    /** Whether a tagged root lies at, one below or one above any of the stump's positions. */
    public static boolean stumpTagged(net.minecraft.world.level.LevelReader level, java.util.Set<BlockPos> stump) {
        return !taggedRootsIn(level, stump).isEmpty();
    }

    /** Y offsets probed for a root at each cell: the cell itself, then below, then above. */
    private static final int[] ROOT_DY = {0, -1, 1};

    /** The cells of the cluster that have a tagged root at, below or above them, one cell per root. */
    public static List<BlockPos> taggedSources(net.minecraft.world.level.LevelReader level, Set<BlockPos> cluster) {
        List<BlockPos> sources = new ArrayList<>();
        it.unimi.dsi.fastutil.longs.LongOpenHashSet used = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        Lookup roots = lookup(level);
        for (BlockPos p : cluster) {
            // The break after the first hit means each cell becomes a source for at most one root.
            for (int dy : ROOT_DY) {
                long rl = BlockPos.asLong(p.getX(), p.getY() + dy, p.getZ());
                // used.add fails for a root another cell already claimed, so each root yields one
                // source, decided by the cluster's iteration order. For example, with a root at
                // y=64 under stacked cells at 64 and 65, whichever cell is iterated first claims
                // it and the other adds nothing.
                if (roots.tagged(p.getX(), p.getZ(), rl) && used.add(rl)) {
                    sources.add(p);
                    break;
                }
            }
        }
        return sources;
    }

    /**
     * A reusable per-column tagged-root cache: the root set is fetched once per column. The cache is never
     * refreshed, so hold one per call rather than sharing it.
     */
    public static Lookup lookup(net.minecraft.world.level.LevelReader level) {
        return new Lookup(level);
    }

    public static final class Lookup {
        private final net.minecraft.world.level.LevelReader level;
        private final Long2ObjectOpenHashMap<Set<Long>> cache = new Long2ObjectOpenHashMap<>();

        private Lookup(net.minecraft.world.level.LevelReader level) { this.level = level; }

        /** Whether a tagged root sits at this position, from the cached column. */
        public boolean tagged(int x, int z, long packed) {
            // Same packing as the chunk key in WoodTreeLogs: chunk X in the high int and chunk Z
            // in the low int.
            long key = ((long) (x >> 4) << 32) | ((long) (z >> 4) & 0xFFFFFFFFL);
            Set<Long> set = cache.get(key);
            if (set == null) {
                var chunk = level.getChunk(x >> 4, z >> 4);
                // A column without roots caches an empty set, so repeat probes there do no chunk
                // fetch.
                set = chunk.hasData(ModAttachments.TREE_ROOTS) ? chunk.getData(ModAttachments.TREE_ROOTS) : Set.of();
                cache.put(key, set);
            }
            return !set.isEmpty() && set.contains(packed);
        }
    }

    /** Record the model ref for a root; a {@code null} ref is ignored. */
    public static void setModel(WorldGenLevel level, BlockPos root, String ref) {
        if (ref == null) return;
        var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
        var models = chunk.getData(ModAttachments.TREE_MODELS);
        // An unchanged ref returns without a write.
        if (ref.equals(models.get(root.asLong()))) return;
        // Write a copy rather than the map getData returned.
        var up = new java.util.HashMap<>(models);
        up.put(root.asLong(), ref);
        chunk.setData(ModAttachments.TREE_MODELS, up);
    }

    /**
     * The model recorded for the first tagged root under the stump that has one, or {@code null}.
     */
    public static String modelOf(net.minecraft.world.level.LevelReader level, Set<BlockPos> stump) {
        // "First" follows taggedRootsIn's order: stump iteration order, then below, at and above
        // each cell.
        for (BlockPos root : taggedRootsIn(level, stump)) {
            var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
            if (!chunk.hasData(ModAttachments.TREE_MODELS)) continue;
            String m = chunk.getData(ModAttachments.TREE_MODELS).get(root.asLong());
            if (m != null) return m;
        }
        return null;
    }

    /**
     * The {@link ModAttachments#TREE_CASES case id} recorded for the first tagged root under the stump that has
     * one, or {@code null}.
     */
    public static String caseOf(net.minecraft.world.level.LevelReader level, Set<BlockPos> stump) {
        for (BlockPos root : taggedRootsIn(level, stump)) {
            var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
            if (!chunk.hasData(ModAttachments.TREE_CASES)) continue;
            String c = chunk.getData(ModAttachments.TREE_CASES).get(root.asLong());
            if (c != null) return c;
        }
        return null;
    }

    /** All tagged roots at, one block below or one block above the stump's positions, each listed once. */
    public static List<BlockPos> taggedRootsIn(net.minecraft.world.level.LevelReader level, Set<BlockPos> stump) {
        // Unlike taggedSources, this probes from below upward (-1, 0, 1) and fetches the chunk on
        // every probe without caching.
        List<BlockPos> out = new ArrayList<>();
        Set<Long> seen = new java.util.HashSet<>();
        for (BlockPos s : stump) {
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos p = s.offset(0, dy, 0);
                var chunk = level.getChunk(p.getX() >> 4, p.getZ() >> 4);
                // seen keeps a root found from two stacked stump cells from being listed twice.
                if (chunk.hasData(ModAttachments.TREE_ROOTS)
                        && chunk.getData(ModAttachments.TREE_ROOTS).contains(p.asLong())
                        && seen.add(p.asLong())) {
                    out.add(p);
                }
            }
        }
        return out;
    }

}
