// Stand-in for Minecraft's Font: a fixed-pitch font, 6 px a character, so widths are deterministic.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) { return text.codePointCount(0, text.length()) * 6; }
}
