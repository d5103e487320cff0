// Stand-in for Blaze3D's PoseStack: a real stack of transforms, as the mod's meshes need it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    /**
     * Inverse-scales normals even for a uniform scale, where Blaze3D leaves them or only flips
     * their signs.
     */
    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        p.normal.scale(1f / x, 1f / y, 1f / z);   // inverse scale; normals are renormalised on use
    }

    public void mulPose(Quaternionfc q) {
        Pose p = last();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void pushPose() {
        Pose p = last();
        poses.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() { poses.pop(); }

    public Pose last() { return poses.peek(); }

    public record Pose(Matrix4f pose, Matrix3f normal) {}
}
