// Stand-in for Minecraft's TitleScreen: the screen the client starts on; it holds no widgets of its own.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }
}
