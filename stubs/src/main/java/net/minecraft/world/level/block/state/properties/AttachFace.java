// Stand-in for Minecraft's AttachFace: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace { FLOOR, WALL, CEILING }
