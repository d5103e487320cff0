// Stand-in for Minecraft's RenderType: a named way of drawing, which the stand-in only tells apart.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {
}
