// Stand-in for Minecraft's GameType: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
