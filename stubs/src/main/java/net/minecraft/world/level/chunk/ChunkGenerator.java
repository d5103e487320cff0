// Stand-in for Minecraft's ChunkGenerator: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.chunk;

/** What makes a level's terrain. */
public abstract class ChunkGenerator {
    /** Puts the terrain of a new chunk in place; none here. */
    public void buildSurface(ChunkAccess chunk) {}
}
