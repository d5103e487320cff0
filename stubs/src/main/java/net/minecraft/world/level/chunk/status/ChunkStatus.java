// Stand-in for Minecraft's ChunkStatus: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; stand-in chunks are always FULL. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
