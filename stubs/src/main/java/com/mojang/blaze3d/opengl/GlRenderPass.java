// Stand-in for Blaze3D's GlRenderPass (a mixin target): only what the mod's mixin names; draws nothing.
package com.mojang.blaze3d.opengl;

import java.util.HashMap;

import com.mojang.blaze3d.textures.GpuTextureView;

public class GlRenderPass {
    protected GlRenderPipeline pipeline;
    protected final HashMap<String, GpuTextureView> samplers = new HashMap<>();

    public void draw(int firstVertex, int vertexCount) {}

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {}
}
