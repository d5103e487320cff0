// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, records what a frame asks to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    /** One draw call: kind ("fill", "text", "blit"), its box, colour and text (or texture id). */
    public record Drawn(String kind, int x0, int y0, int x1, int y1, int color, String text) {}

    public final List<Drawn> drawn = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int color) {
        drawn.add(new Drawn("fill", Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color, null));
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        // Uses only the top colour, so colorBottom is ignored; the real method draws a vertical
        // gradient from top to bottom.
        fill(x0, y0, x1, y1, colorTop);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", x, y, x + font.width(text), y + 9, color, text));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int texWidth, int texHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, texWidth, texHeight);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight, int texWidth, int texHeight) {
        drawn.add(new Drawn("blit", x, y, x + width, y + height, -1, texture.toString()));
    }

    /**
     * Nothing is clipped in this stub; the real scissor methods limit later drawing to the given
     * box until it is disabled.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}
}
