// Stand-in for Minecraft's BlockAndTintGetter: the blocks (and, in the host, light and tint) around a place.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);
}
