// Stand-in for Minecraft's SpriteContents: a sprite's name and image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

/**
 * No animation or mipmap levels are kept here, unlike Minecraft's SpriteContents.
 */
public class SpriteContents {
    private final Identifier name;
    private final FrameSize size;
    private final NativeImage image;

    public SpriteContents(Identifier name, FrameSize size, NativeImage image) {
        this.name = name;
        this.size = size;
        this.image = image;
    }

    public Identifier name() { return name; }
    public int width() { return size.width(); }
    public int height() { return size.height(); }
    public NativeImage getOriginalImage() { return image; }
}
