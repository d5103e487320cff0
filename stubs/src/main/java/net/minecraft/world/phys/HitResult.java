// Stand-in for Minecraft's HitResult: only what the mod calls, plain host behaviour.
package net.minecraft.world.phys;

/** What a ray met, and where. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }
    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
