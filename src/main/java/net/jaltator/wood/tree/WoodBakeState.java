package net.jaltator.wood.tree;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.jaltator.wood.registry.ModAttachments;

/**
 * Server-authoritative baked-stump state: a persistent per-chunk set of baked
 * stump root positions on the {@link ModAttachments#BAKED_STUMPS} chunk
 * attachment, marked at the root's chunk.
 */
public final class WoodBakeState {

    private WoodBakeState() {}

    public static boolean isBaked(LevelReader level, BlockPos root) {
        // Shifting right by 4 floors toward negative infinity, so negative coordinates map to the
        // correct chunk.
        var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
        // hasData is checked first, so a chunk without the attachment reports not baked.
        return chunk.hasData(ModAttachments.BAKED_STUMPS)
                && chunk.getData(ModAttachments.BAKED_STUMPS).contains(root.asLong());
    }

    /** True if any tagged root within the stump is baked. */
    public static boolean stumpBaked(LevelReader level, java.util.Set<BlockPos> stump) {
        // Only tagged roots count, so an untagged stump is never reported baked.
        for (BlockPos root : WoodTreeTags.taggedRootsIn(level, stump)) {
            if (isBaked(level, root)) return true;
        }
        return false;
    }

    /** Un-mark a stump root (see {@link #markBaked}). */
    public static void clearBaked(LevelReader level, BlockPos root) {
        var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
        if (!chunk.hasData(ModAttachments.BAKED_STUMPS)) return;
        var current = chunk.getData(ModAttachments.BAKED_STUMPS);
        if (!current.contains(root.asLong())) return;
        // A copy is edited and stored back with setData, leaving the old set untouched.
        var updated = new java.util.HashSet<>(current);
        updated.remove(root.asLong());
        chunk.setData(ModAttachments.BAKED_STUMPS, updated);
    }

    /** Mark a stump root baked. */
    public static void markBaked(LevelReader level, BlockPos root) {
        var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
        var current = chunk.getData(ModAttachments.BAKED_STUMPS);
        // An already-baked root returns before anything is written.
        if (current.contains(root.asLong())) return;
        current.add(root.asLong());
        chunk.setData(ModAttachments.BAKED_STUMPS, current);
    }
}
