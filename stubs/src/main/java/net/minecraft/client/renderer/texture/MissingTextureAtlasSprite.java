// Stand-in for Minecraft's MissingTextureAtlasSprite: the checkerboard sprite that stands for absent art.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

/**
 * Each create call builds a new 16x16 checkerboard image under one fixed name.
 */
public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("minecraft", "missingno");

    private MissingTextureAtlasSprite() {}

    public static Identifier getLocation() { return LOCATION; }

    /** 16x16, magenta and black quarters. */
    public static SpriteContents create() {
        NativeImage img = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.setPixel(x, y, (x < 8) != (y < 8) ? 0xFFF800F8 : 0xFF000000);
        return new SpriteContents(LOCATION, new FrameSize(16, 16), img);
    }
}
