// Stand-in for Minecraft's Projection: only what the mod calls; the stand-in draws nothing.
package net.minecraft.client.renderer;

public class Projection {
    public void setupOrtho(float zNear, float zFar, float width, float height, boolean invertY) {}
}
