// Stand-in for Minecraft's CameraRenderState: where the camera was for a frame.
package net.minecraft.client.renderer.state.level;

import org.joml.Matrix4f;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = new Vec3(0, 0, 0);
    public Matrix4f projectionMatrix;
}
