// Stand-in for Minecraft's MobCategory: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
