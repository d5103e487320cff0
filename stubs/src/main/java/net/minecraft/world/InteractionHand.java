// Stand-in for Minecraft's InteractionHand: only what the mod calls, plain host behaviour.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
