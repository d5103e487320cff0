package net.jaltator.wood.tree;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.jaltator.wood.bake.WoodBaker;
import net.jaltator.wood.registry.ModAttachments;

/**
 * Tracks tree logs independent of the log's block type. Each chunk stores a map of packed
 * BlockPos -> owning tree id in {@link ModAttachments#TREE_LOGS}, so any hook can ask "is this position ours?"
 * without depending on the block type.
 */
public final class WoodTreeLogs {

    private WoodTreeLogs() {}

    /** Register logs at pos to the given tree id. Later writes win. Positions a worldgen level can't write are skipped. */
    public static void register(LevelAccessor level, long owner, Collection<BlockPos> logs) {
        if (logs.isEmpty()) {
            return;
        }
        // Group positions by chunk so each chunk's attachment is read and written once per call,
        // however many logs fall in it.
        Long2ObjectOpenHashMap<Long2LongOpenHashMap> byChunk = new Long2ObjectOpenHashMap<>();
        for (BlockPos p : logs) {
            // In a worldgen level, positions the baker reports as unwritable are dropped here, so
            // they are never registered.
            if (level instanceof WorldGenLevel gen && !WoodBaker.canWriteAt(gen, p)) {
                continue;
            }
            byChunk.computeIfAbsent(chunkKey(p.getX(), p.getZ()), k -> new Long2LongOpenHashMap()).put(p.asLong(), owner);
        }
        for (var e : Long2ObjectMaps.fastIterable(byChunk)) {
            // Undo chunkKey: the arithmetic shift recovers a signed chunk X, and the int cast
            // keeps the low 32 bits as chunk Z. For example, key 0xFFFFFFFF00000001 gives cx = -1
            // and cz = 1.
            int cx = (int) (e.getLongKey() >> 32);
            int cz = (int) e.getLongKey();
            ChunkAccess chunk = level.getChunk(cx, cz);
            Map<Long, Long> cur = chunk.getData(ModAttachments.TREE_LOGS);
            cur.putAll(e.getValue());
            // The map was changed in place; setData stores it back so the chunk sees the change.
            chunk.setData(ModAttachments.TREE_LOGS, cur);
        }
    }

    /** Remove the given logs from the registration. */
    public static void unregister(LevelAccessor level, Collection<BlockPos> logs) {
        Map<Long, java.util.Set<Long>> byChunk = new HashMap<>();
        for (BlockPos p : logs) {
            byChunk.computeIfAbsent(chunkKey(p.getX(), p.getZ()), k -> new java.util.HashSet<>()).add(p.asLong());
        }
        for (var e : byChunk.entrySet()) {
            int cx = (int) (e.getKey() >> 32);
            // A boxed Long cannot be cast straight to int, so unbox first and then truncate to the
            // low 32 bits for chunk Z.
            int cz = (int) (long) e.getKey();
            ChunkAccess chunk = level.getChunk(cx, cz);
            // Chunks with no attachment have nothing to remove, so none is created for them.
            if (!chunk.hasData(ModAttachments.TREE_LOGS)) {
                continue;
            }
            Map<Long, Long> kept = chunk.getData(ModAttachments.TREE_LOGS);
            // removeAll is true only if some key was present, so a call that matches nothing
            // leaves the chunk unwritten.
            if (kept.keySet().removeAll(e.getValue())) {
                chunk.setData(ModAttachments.TREE_LOGS, kept);
            }
        }
    }

    /** Drop all tree-log registrations in a chunk. */
    public static void clear(ChunkAccess chunk) {
        // skip the write when absent or already empty - don't mark the chunk dirty
        if (chunk.hasData(ModAttachments.TREE_LOGS) && !chunk.getData(ModAttachments.TREE_LOGS).isEmpty()) {
            // Store a fresh empty map instead of clearing the stored one.
            chunk.setData(ModAttachments.TREE_LOGS, new Long2LongOpenHashMap());
        }
    }

    /** High int = chunk X, low int = chunk Z. */
    private static long chunkKey(int x, int z) {
        // x >> 4 floors, so block -1 maps to chunk -1. The mask stops a negative chunk Z from
        // sign-extending over the X half. For example, x=16 and z=-16 give 0x00000001FFFFFFFF.
        return ((long) (x >> 4) << 32) | ((long) (z >> 4) & 0xFFFFFFFFL);
    }

    /** Is this position a registered tree log. */
    public static boolean isRegistered(LevelReader level, BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk.hasData(ModAttachments.TREE_LOGS) && chunk.getData(ModAttachments.TREE_LOGS).containsKey(pos.asLong());
    }

    /** All absolute positions registered as tree logs within the given AABB, from loaded chunks only. */
    public static java.util.Set<Long> registeredIn(
            LevelReader level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        it.unimi.dsi.fastutil.longs.LongOpenHashSet out = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        // Box bounds are inclusive and the loop visits every chunk column the box touches. Those
        // chunks also hold positions outside the box, hence the per-position filter below.
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                ChunkAccess chunk = level.getChunk(cx, cz);
                if (!chunk.hasData(ModAttachments.TREE_LOGS)) {
                    continue;
                }
                for (long k : chunk.getData(ModAttachments.TREE_LOGS).keySet()) {
                    int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
                    if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                        out.add(k);
                    }
                }
            }
        }
        return out;
    }

    /**
     * How many of the given tree id's logs still exist in-world in the box (loaded chunks only, with a log check
     * on each registered position).
     */
    public static int presentOwned(LevelReader level, long owner, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int count = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                ChunkAccess chunk = level.getChunk(cx, cz);
                if (!chunk.hasData(ModAttachments.TREE_LOGS)) {
                    continue;
                }
                Map<Long, Long> reg = chunk.getData(ModAttachments.TREE_LOGS);
                // fastutil map - fast iterator, no per-entry allocation
                if (reg instanceof Long2LongMap fast) {
                    var iter = Long2LongMaps.fastIterator(fast);
                    while (iter.hasNext()) {
                        var e = iter.next();
                        // Check the owner before the bounds and block-state checks, so other
                        // trees' logs cost no world read.
                        if (e.getLongValue() != owner) {
                            continue;
                        }
                        if (countIfLog(level, m, e.getLongKey(), minX, minY, minZ, maxX, maxY, maxZ)) {
                            count++;
                        }
                    }
                } else {
                    for (var e : reg.entrySet()) {
                        if (e.getValue() != owner) {
                            continue;
                        }
                        if (countIfLog(level, m, e.getKey(), minX, minY, minZ, maxX, maxY, maxZ)) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private static boolean countIfLog(LevelReader level, BlockPos.MutableBlockPos m, long k,
                                      int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
        if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
            return false;
        }
        // A registered position counts only while a log still stands there. The mutable position
        // is reused to avoid an allocation per check.
        return TreeBlocks.isLog(level.getBlockState(m.set(x, y, z)));
    }

    /**
     * A reusable per-column owner cache: a single chunk fetch per column and a hash probe per block. The cache is
     * never refreshed, so hold one per traversal rather than sharing it.
     */
    public static Lookup lookup(LevelReader level) {
        return new Lookup(level);
    }

    public static final class Lookup {
        private final LevelReader level;
        private final Long2ObjectOpenHashMap<Map<Long, Long>> cache = new Long2ObjectOpenHashMap<>();

        private Lookup(LevelReader level) {
            this.level = level;
        }

        private Map<Long, Long> owners(int x, int z) {
            // Every block in the same 16x16 column shares one cache entry, so the chunk is fetched
            // once per column.
            long key = chunkKey(x, z);
            Map<Long, Long> cached = cache.get(key);
            if (cached == null) {
                ChunkAccess chunk = level.getChunk(x >> 4, z >> 4);
                // A column without the attachment caches an empty map. Later probes in it then
                // stay misses and do not fetch the chunk again.
                cached = chunk.hasData(ModAttachments.TREE_LOGS) ? chunk.getData(ModAttachments.TREE_LOGS) : Map.of();
                cache.put(key, cached);
            }
            return cached;
        }

        /** Is this position a registered log, from the cached column. */
        public boolean contains(int x, int y, int z) {
            Map<Long, Long> set = owners(x, z);
            // An empty column cannot contain the key, so skip packing it.
            if (set.isEmpty()) return false;
            long k = BlockPos.asLong(x, y, z);
            // unboxed contains on the fastutil map
            return (set instanceof Long2LongMap fast) ? fast.containsKey(k) : set.containsKey(k);
        }

        public boolean contains(BlockPos p) {
            return contains(p.getX(), p.getY(), p.getZ());
        }

        /** The owning tree id of the log at this position (0 if unowned), from the cached column. */
        public long ownerOf(int x, int y, int z) {
            Map<Long, Long> set = owners(x, z);
            if (set.isEmpty()) return 0L;
            long k = BlockPos.asLong(x, y, z);
            // For an absent key, fastutil's get returns the map's default return value rather than
            // null.
            if (set instanceof Long2LongMap fast) return fast.get(k);
            Long o = set.get(k);
            return o == null ? 0L : o;
        }

        public long ownerOf(BlockPos p) {
            return ownerOf(p.getX(), p.getY(), p.getZ());
        }
    }
}
