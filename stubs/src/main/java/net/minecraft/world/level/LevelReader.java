// Stand-in for Minecraft's LevelReader: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Read access to blocks and chunks. */
public interface LevelReader extends BlockAndTintGetter {
    @Override BlockState getBlockState(BlockPos pos);

    /** The chunk at chunk coordinates; null when absent and not required. */
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require);

    boolean hasChunk(int x, int z);

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
}
