// Stand-in for Minecraft's Heightmap: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    /** Stand-in heights all count the highest non-air block. */
    public enum Types { MOTION_BLOCKING }
}
