// Stand-in for Minecraft's StringWidget: an inactive line of text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Draws its message in white with a shadow, vertically centred for an 8-pixel line, and starts
 * inactive.
 */
public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.text(font, getMessage().getString(), getX(), getY() + (height - 8) / 2, 0xFFFFFFFF, true);
    }
}
