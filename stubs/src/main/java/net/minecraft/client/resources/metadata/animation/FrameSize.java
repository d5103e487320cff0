// Stand-in for Minecraft's FrameSize: a sprite frame's width and height.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
