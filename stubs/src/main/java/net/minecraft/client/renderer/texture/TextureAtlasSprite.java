// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place in its atlas, mapping 0..1 to atlas UVs.
package net.minecraft.client.renderer.texture;

/**
 * UV bounds are the pixel offset over the atlas size, so x 16 in a 48-wide atlas gives u0 1/3.
 */
public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() { return contents; }

    public float getU(float f) { return u0 + (u1 - u0) * f; }

    public float getV(float f) { return v0 + (v1 - v0) * f; }
}
