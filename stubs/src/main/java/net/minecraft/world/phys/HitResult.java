// Stand-in for Minecraft's HitResult: only what the mod calls, plain host behaviour.
package net.minecraft.world.phys;

/** What a ray met. */
public abstract class HitResult {
    public abstract Type getType();

    public enum Type { MISS, BLOCK }
}
