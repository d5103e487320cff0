// Stand-in for Minecraft's ChunkPos: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    /** x in the low 32 bits, z in the high 32. */
    public static long pack(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
