// Stand-in for Minecraft's AbstractTexture: a texture the texture manager holds; nothing is uploaded.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler;

    @Override public void close() {}
}
