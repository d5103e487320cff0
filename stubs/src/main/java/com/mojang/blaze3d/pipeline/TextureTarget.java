// Stand-in for Blaze3D's TextureTarget: only what the mod calls; the stand-in has no GPU, so no textures.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class TextureTarget {
    public final String label;
    public final int width, height;
    protected GpuTexture colorTexture, depthTexture;
    protected GpuTextureView colorTextureView, depthTextureView;

    /**
     * Creates no textures and ignores useDepth, so the getters give null; Blaze3D allocates them
     * here.
     */
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }

    public void destroyBuffers() {
        colorTexture = depthTexture = null;
        colorTextureView = depthTextureView = null;
    }
}
