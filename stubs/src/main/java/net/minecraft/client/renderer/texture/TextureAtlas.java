// Stand-in for Minecraft's TextureAtlas: the sprites stitched into one atlas (in one row, nothing is
// uploaded), by name; unknown names give the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private TextureAtlasSprite missing;
    private int width = 16, height = 16;

    public TextureAtlas(Identifier location) {
        this.missing = new TextureAtlasSprite(MissingTextureAtlasSprite.create(), 16, 16, 0, 0);
    }

    /** Stitches the sprites side by side after the missing sprite, in place of the atlas's earlier ones. */
    public void upload(Collection<SpriteContents> contents) {
        List<SpriteContents> all = new ArrayList<>(contents);
        all.addFirst(MissingTextureAtlasSprite.create());
        width = 0;
        height = 0;
        for (SpriteContents c : all) {
            width += c.width();
            height = Math.max(height, c.height());
        }
        sprites.clear();
        int x = 0;
        for (SpriteContents c : all) {
            sprites.put(c.name(), new TextureAtlasSprite(c, width, height, x, 0));
            x += c.width();
        }
        missing = sprites.get(MissingTextureAtlasSprite.getLocation());
    }

    public int width() { return width; }
    public int height() { return height; }

    public TextureAtlasSprite getSprite(Identifier name) { return sprites.getOrDefault(name, missing); }
}
