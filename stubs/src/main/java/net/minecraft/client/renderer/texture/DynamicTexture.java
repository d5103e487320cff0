// Stand-in for Minecraft's DynamicTexture: a texture drawn from a NativeImage the code edits in place.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }

    /** No GPU copy to refresh. */
    public void upload() {}

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
