/*
 * Keeps a per-chunk set of packed positions for felled logs. Writes never change the stored set:
 * add copies each chunk's set, merges in that chunk's positions and writes it back, and remove
 * writes only when the position was present.
 */
package net.jaltator.wood.tree;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.jaltator.wood.registry.ModAttachments;

/** Positions of felled logs, stored on their chunks. */
public final class WoodFelledLogs {
    private WoodFelledLogs() {}

    public static boolean is(LevelReader level, BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        // A chunk without the attachment answers false before its set is read.
        return chunk.hasData(ModAttachments.FELLED_LOGS)
                && chunk.getData(ModAttachments.FELLED_LOGS).contains(pos.asLong());
    }

    public static void add(LevelAccessor level, Collection<BlockPos> logs) {
        Map<Long, Set<Long>> byChunk = new HashMap<>();
        for (BlockPos p : logs) byChunk.computeIfAbsent(key(p), k -> new HashSet<>()).add(p.asLong());
        byChunk.forEach((k, set) -> {
            // The key holds chunk X in its high 32 bits and chunk Z in its low 32; casting to int
            // keeps only the low half, so key(-1, 3) gives back -1 and 3.
            ChunkAccess chunk = level.getChunk((int) (k >> 32), (int) (long) k);
            var merged = new HashSet<>(chunk.getData(ModAttachments.FELLED_LOGS));
            merged.addAll(set);
            chunk.setData(ModAttachments.FELLED_LOGS, merged);
        });
    }

    public static void remove(LevelAccessor level, BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!chunk.hasData(ModAttachments.FELLED_LOGS)) return;
        var kept = new HashSet<>(chunk.getData(ModAttachments.FELLED_LOGS));
        if (kept.remove(pos.asLong())) chunk.setData(ModAttachments.FELLED_LOGS, kept);
    }

    private static long key(BlockPos p) {
        // Masking keeps a negative chunk Z from sign-extending over the X half.
        return ((long) (p.getX() >> 4) << 32) | ((p.getZ() >> 4) & 0xFFFFFFFFL);
    }
}
