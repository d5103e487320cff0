// Stand-in for Minecraft's CommonComponents: only what the mod calls, plain host behaviour.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    public static final Component GUI_DONE = Component.translatable("gui.done");
}
