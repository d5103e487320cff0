// Stand-in for Minecraft's DamageSource: only what the mod calls, plain host behaviour.
package net.minecraft.world.damagesource;

public class DamageSource {
}
