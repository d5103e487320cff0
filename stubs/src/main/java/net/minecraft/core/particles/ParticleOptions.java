// Stand-in for Minecraft's ParticleOptions: only what the mod calls, plain host behaviour.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
