// Stand-in for Minecraft's MoverType: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
