// Stand-in for Minecraft's AtlasManager: the atlases by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlasSprite get(SpriteId id) {
        return getAtlasOrThrow(id.atlasLocation()).getSprite(id.texture());
    }

    public TextureAtlas getAtlasOrThrow(Identifier location) { return atlases.computeIfAbsent(location, TextureAtlas::new); }
}
