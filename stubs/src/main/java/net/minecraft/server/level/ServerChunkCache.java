// Stand-in for Minecraft's ServerChunkCache: only what the mod calls, plain host behaviour.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** The server level's loaded chunks and the generator that makes new ones. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
    public ChunkGenerator getGenerator() { return generator; }
}
