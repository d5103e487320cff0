// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class MultiPlayerGameMode {
    /** Breaking comes with the game loop; until then no break starts. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) { return false; }
}
