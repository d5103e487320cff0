// Stand-in for Minecraft's ClientChunkCache: the chunks the client level holds.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) { return level.getChunk(x, z, status, require); }
}
