package net.jaltator.wood.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.jaltator.wood.registry.ModAttachments;

/**
 * Per-log chop-progress storage: the server keeps it on the
 * {@link ModAttachments#CHOPS} chunk attachment; the client keeps a
 * progress map mirrored from synced chunks.
 */
public final class WoodChops {

    private WoodChops() {}

    // -- server --

    public static ModAttachments.Chop get(LevelReader level, BlockPos pos) {
        var chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!chunk.hasData(ModAttachments.CHOPS)) return null;
        long key = pos.asLong();
        // This is a linear scan that returns the first entry for the position.
        for (var c : chunk.getData(ModAttachments.CHOPS)) if (c.pos() == key) return c;
        return null;
    }

    /** Apply one chop hit (rebuild-the-list — the attachment is a list, not a map).
     *  Returns the updated entry. */
    public static ModAttachments.Chop hit(LevelAccessor level, BlockPos pos, int need, int dir) {
        var chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        List<ModAttachments.Chop> cur = chunk.getData(ModAttachments.CHOPS);
        List<ModAttachments.Chop> next = new ArrayList<>(cur.size() + 1);
        long key = pos.asLong();
        ModAttachments.Chop out = null;
        for (var c : cur) {
            if (c.pos() == key) {
                // An existing entry keeps its stored need, so the need argument matters only for a
                // new entry. dir always becomes the latest hit's.
                out = new ModAttachments.Chop(key, c.hits() + 1, c.need(), dir);
                next.add(out);
            } else next.add(c);
        }
        if (out == null) {
            // need is floored at 1.
            out = new ModAttachments.Chop(key, 1, Math.max(1, need), dir);
            next.add(out);
        }
        chunk.setData(ModAttachments.CHOPS, next);
        return out;
    }

    public static void remove(LevelAccessor level, BlockPos pos) {
        var chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!chunk.hasData(ModAttachments.CHOPS)) return;
        long key = pos.asLong();
        var cur = chunk.getData(ModAttachments.CHOPS);
        List<ModAttachments.Chop> next = new ArrayList<>(cur.size());
        for (var c : cur) if (c.pos() != key) next.add(c);
        // The attachment is written only when an entry was actually removed.
        if (next.size() != cur.size()) chunk.setData(ModAttachments.CHOPS, next);
    }

    // -- client mirror: {hits, need, dir} per log position --

    private static final Map<Long, int[]> CLIENT = new ConcurrentHashMap<>();

    /** {hits, need, dir} for a log, or null. */
    public static int[] client(long pos) {
        return CLIENT.get(pos);
    }

    /** True when any chop progress is tracked on the client. */
    public static boolean anyClient() {
        return !CLIENT.isEmpty();
    }

    /** Counts a hit locally ahead of the server sync. */
    public static void clientPredict(BlockPos pos, int need, int dir) {
        // The first hit stores {1, need, dir}. Later hits add one, keep the first need and take
        // the newest dir. A new array is built rather than mutating the old one.
        CLIENT.merge(pos.asLong(), new int[]{1, Math.max(1, need), dir},
                (old, add) -> new int[]{old[0] + 1, old[1], add[2]});
    }

    /** Replace this chunk's entries with the chunk's list (no data → clear). */
    public static void clientSync(ChunkAccess chunk) {
        int cx = chunk.getPos().x(), cz = chunk.getPos().z();
        // Every entry in this chunk, including local predictions, is dropped before the server's
        // list is copied in.
        CLIENT.keySet().removeIf(k -> (BlockPos.getX(k) >> 4) == cx && (BlockPos.getZ(k) >> 4) == cz);
        if (!chunk.hasData(ModAttachments.CHOPS)) return;
        for (var c : chunk.getData(ModAttachments.CHOPS))
            CLIENT.put(c.pos(), new int[]{c.hits(), c.need(), c.dir()});
    }

    public static void clientClear() {
        CLIENT.clear();
    }
}
