// Stand-in for Minecraft's EquipmentSlot: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND
}
