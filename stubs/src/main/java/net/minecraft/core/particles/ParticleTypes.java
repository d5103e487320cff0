// Stand-in for Minecraft's ParticleTypes: only what the mod calls, plain host behaviour.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("minecraft:block");
}
