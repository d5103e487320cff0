// Stand-in for Minecraft's ChunkGenerator: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.chunk;

/** What makes a level's terrain. */
public abstract class ChunkGenerator {
}
