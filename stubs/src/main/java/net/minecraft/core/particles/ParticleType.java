// Stand-in for Minecraft's ParticleType: only what the mod calls, plain host behaviour.
package net.minecraft.core.particles;

public record ParticleType<T extends ParticleOptions>(String name) {
}
