// Stand-in for Minecraft's LevelChunkSection: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states, air where unset; the array is made on the first non-air block. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    public boolean hasOnlyAir() { return nonAir == 0; }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states == null ? null : states[(y << 8) | (z << 4) | x];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /** Sets the state at local x, y, z and answers the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return old;
            states = new BlockState[4096];
        }
        states[(y << 8) | (z << 4) | x] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }
}
