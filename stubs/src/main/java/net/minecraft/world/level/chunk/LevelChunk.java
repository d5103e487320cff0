// Stand-in for Minecraft's LevelChunk: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk loaded in a level. */
public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos) { super(pos); }
}
