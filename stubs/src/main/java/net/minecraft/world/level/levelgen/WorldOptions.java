// Stand-in for Minecraft's WorldOptions: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
