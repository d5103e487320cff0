// Stand-in for Blaze3D's CommandEncoder: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;

public interface CommandEncoder {
    void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth);

    void copyTextureToBuffer(GpuTexture from, GpuBuffer to, long offset, Runnable callback, int mipLevel);

    GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write);
}
