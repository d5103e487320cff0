// Stand-in for Minecraft's LevelAccessor: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Read and write access to blocks. */
public interface LevelAccessor extends LevelReader {
    /** Flags as in Block.UPDATE_*; true when the block changed. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
