// Stand-in for Minecraft's DustParticleOptions: only what the mod calls, plain host behaviour.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override public String toString() { return String.format("minecraft:dust #%06X %.2f", color & 0xFFFFFF, scale); }
}
