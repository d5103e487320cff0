// Stand-in for Blaze3D's RenderSystem: only what the mod calls. The stand-in has no GPU and no
// render thread, so GPU work (species portraits) is skipped by its callers.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4fStack;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static GpuBufferSlice projection;
    private static ProjectionType projectionType;

    private RenderSystem() {}

    public static boolean isOnRenderThread() { return false; }

    /** No device: nothing is drawn. */
    public static GpuDevice getDevice() { return null; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static void setProjectionMatrix(GpuBufferSlice slice, ProjectionType type) {
        projection = slice;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() { return projection; }

    public static ProjectionType getProjectionType() { return projectionType; }
}
