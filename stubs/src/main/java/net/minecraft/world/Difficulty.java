// Stand-in for Minecraft's Difficulty: only what the mod calls, plain host behaviour.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL
}
