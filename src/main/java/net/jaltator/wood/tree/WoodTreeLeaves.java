package net.jaltator.wood.tree;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.jaltator.wood.bake.WoodBaker;
import net.jaltator.wood.registry.ModAttachments;

/**
 * Which trees claim which leaves, stored on the chunk as a map from leaf position to the owners
 * claiming it.
 *
 * <p>A leaf block may be claimed by several trees at once; adding or removing one claim leaves the
 * others in place.
 */
public final class WoodTreeLeaves {

    private WoodTreeLeaves() {}

    /** Record {@code owner} against every leaf {@code leaves} lists. */
    public static void register(WorldGenLevel level, long owner, Collection<BlockPos> leaves) {
        if (leaves.isEmpty()) return;
        // Group by chunk so each chunk's data is written once; positions the level can't write to
        // are skipped.
        Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = new Long2ObjectOpenHashMap<>();
        for (BlockPos p : leaves) {
            // Positions the level can't write to get no claim at all.
            if (!WoodBaker.canWriteAt(level, p)) continue;
            byChunk.computeIfAbsent(chunkKey(p.getX(), p.getZ()), k -> new LongOpenHashSet()).add(p.asLong());
        }
        for (var e : Long2ObjectMaps.fastIterable(byChunk)) {
            int cx = (int) (e.getLongKey() >> 32), cz = (int) e.getLongKey();
            ChunkAccess chunk = level.getChunk(cx, cz);
            // The attached map is changed in place, but each owner array is replaced rather than
            // edited. Arrays already returned by claimsAt therefore never change.
            Map<Long, long[]> merged = chunk.getData(ModAttachments.TREE_LEAVES);
            for (long pk : e.getValue()) {
                long[] cur = merged.get(pk);
                if (cur == null) merged.put(pk, new long[]{owner});
                else if (!contains(cur, owner)) {
                    long[] out = new long[cur.length + 1];
                    System.arraycopy(cur, 0, out, 0, cur.length);
                    out[cur.length] = owner;
                    merged.put(pk, out);
                }
            }
            chunk.setData(ModAttachments.TREE_LEAVES, merged);
        }
    }

    /**
     * Withdraw {@code owner}'s claim on {@code leaves}. A leaf with no claims left is removed from
     * the map.
     */
    public static void unregister(LevelAccessor level, long owner, Collection<BlockPos> leaves) {
        Map<Long, Set<Long>> byChunk = new HashMap<>();
        for (BlockPos p : leaves) byChunk.computeIfAbsent(chunkKey(p.getX(), p.getZ()), k -> new HashSet<>()).add(p.asLong());
        for (var e : byChunk.entrySet()) {
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            ChunkAccess chunk = level.getChunk(cx, cz);
            if (!chunk.hasData(ModAttachments.TREE_LEAVES)) continue;
            Map<Long, long[]> kept = chunk.getData(ModAttachments.TREE_LEAVES);
            boolean changed = false;
            for (long pk : e.getValue()) {
                long[] cur = kept.get(pk);
                if (cur == null || !contains(cur, owner)) continue;
                changed = true;
                // Removing the key when the last claim goes keeps unclaimed leaves out of
                // registeredIn and claimsAt.
                if (cur.length == 1) { kept.remove(pk); continue; }
                long[] out = new long[cur.length - 1];
                int i = 0;
                // Filling exactly length - 1 slots relies on the owner appearing once, as register
                // ensures.
                for (long o : cur) if (o != owner) out[i++] = o;
                kept.put(pk, out);
            }
            if (changed) chunk.setData(ModAttachments.TREE_LEAVES, kept);
        }
    }

    /** Drop every claim on {@code leaves}, whoever holds it. */
    public static void unregisterAll(LevelAccessor level, Collection<BlockPos> leaves) {
        Map<Long, Set<Long>> byChunk = new HashMap<>();
        for (BlockPos p : leaves) byChunk.computeIfAbsent(chunkKey(p.getX(), p.getZ()), k -> new HashSet<>()).add(p.asLong());
        for (var e : byChunk.entrySet()) {
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            ChunkAccess chunk = level.getChunk(cx, cz);
            if (!chunk.hasData(ModAttachments.TREE_LEAVES)) continue;
            Map<Long, long[]> kept = chunk.getData(ModAttachments.TREE_LEAVES);
            // Removing from the key set removes the map entries; the chunk is written only if
            // something went.
            if (kept.keySet().removeAll(e.getValue())) chunk.setData(ModAttachments.TREE_LEAVES, kept);
        }
    }

    /** Every registered leaf in the box {@code [min..max]}, in loaded chunks. */
    public static Set<BlockPos> registeredIn(LevelReader level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Set<BlockPos> out = new HashSet<>();
        // >> 4 floors negative coordinates, so boxes crossing 0 map to the right chunks.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
        for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            // hasChunk avoids loading a chunk just to read claims.
            if (!level.hasChunk(cx, cz)) continue;
            ChunkAccess chunk = level.getChunk(cx, cz);
            if (!chunk.hasData(ModAttachments.TREE_LEAVES)) continue;
            for (long k : chunk.getData(ModAttachments.TREE_LEAVES).keySet()) {
                int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
                // A chunk's map covers its whole column, so entries are filtered to the box.
                if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) out.add(BlockPos.of(k));
            }
        }
        return out;
    }

    /** Drop every claim on {@code chunk}. */
    public static void clear(ChunkAccess chunk) {
        // An empty or absent map is left alone; otherwise a new empty map replaces it.
        if (chunk.hasData(ModAttachments.TREE_LEAVES) && !chunk.getData(ModAttachments.TREE_LEAVES).isEmpty())
            chunk.setData(ModAttachments.TREE_LEAVES, new Long2ObjectOpenHashMap<long[]>());
    }

    /**
     * This takes block coordinates and uses the same layout as WoodFelledLogs.key.
     */
    private static long chunkKey(int x, int z) { return ((long) (x >> 4) << 32) | ((z >> 4) & 0xFFFFFFFFL); }

    private static boolean contains(long[] owners, long owner) {
        for (long o : owners) if (o == owner) return true;
        return false;
    }

    private static final long[] NONE = new long[0];

    /** The owners claiming the leaf at {@code pos}; empty if none or if its chunk isn't loaded. */
    public static long[] claimsAt(LevelReader level, BlockPos pos) {
        // An unloaded chunk reads as unclaimed instead of being loaded.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return NONE;
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!chunk.hasData(ModAttachments.TREE_LEAVES)) return NONE;
        long[] o = chunk.getData(ModAttachments.TREE_LEAVES).get(pos.asLong());
        // This returns the stored array, not a copy; callers must not write to it.
        return o == null ? NONE : o;
    }

    public static Lookup lookup(LevelReader level) { return new Lookup(level); }

    /** Reads leaf claims, caching each chunk's map; unloaded chunks read as having none. */
    public static final class Lookup {
        private final LevelReader level;
        private final Long2ObjectOpenHashMap<Map<Long, long[]>> cache = new Long2ObjectOpenHashMap<>();
        private Lookup(LevelReader level) { this.level = level; }

        private Map<Long, long[]> claims(int x, int z) {
            long key = chunkKey(x, z);
            Map<Long, long[]> set = cache.get(key);
            // Each chunk is read once per Lookup. A chunk unloaded at first read stays empty for
            // this Lookup, and a map replaced by setData afterwards is not seen.
            if (set == null) {
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    set = Map.of();
                } else {
                    ChunkAccess chunk = level.getChunk(x >> 4, z >> 4);
                    set = chunk.hasData(ModAttachments.TREE_LEAVES) ? chunk.getData(ModAttachments.TREE_LEAVES) : Map.of();
                }
                cache.put(key, set);
            }
            return set;
        }

        /** True if anything claims the leaf at {@code (x,y,z)}. */
        public boolean claimed(int x, int y, int z) {
            Map<Long, long[]> set = claims(x, z);
            if (set.isEmpty()) return false;
            long k = BlockPos.asLong(x, y, z);
            // A fastutil map is queried with the primitive key to avoid boxing.
            return set instanceof Long2ObjectMap<long[]> fast ? fast.containsKey(k) : set.containsKey(k);
        }
    }

    /** Every registered leaf {@code owner} claims within the box {@code [min..max]}, in loaded chunks. */
    public static Set<BlockPos> ownedBy(LevelReader level, long owner, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Set<BlockPos> out = new HashSet<>();
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
        for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            // Unloaded chunks are skipped, so claims there are not reported.
            if (!level.hasChunk(cx, cz)) continue;
            ChunkAccess chunk = level.getChunk(cx, cz);
            if (!chunk.hasData(ModAttachments.TREE_LEAVES)) continue;
            for (Map.Entry<Long, long[]> e : chunk.getData(ModAttachments.TREE_LEAVES).entrySet()) {
                if (!contains(e.getValue(), owner)) continue;
                long k = e.getKey();
                int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
                if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) out.add(BlockPos.of(k));
            }
        }
        return out;
    }

}
