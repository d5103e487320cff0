// Stand-in for Minecraft's TextureAtlas: the sprites stitched into one atlas, by name; unknown names
// give the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.missing = new TextureAtlasSprite(MissingTextureAtlasSprite.create(), 16, 16, 0, 0);
    }

    public TextureAtlasSprite getSprite(Identifier name) { return sprites.getOrDefault(name, missing); }
}
