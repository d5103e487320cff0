// Stand-in for Minecraft's AtlasManager: the atlases by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlasSprite get(SpriteId id) {
        return atlases.computeIfAbsent(id.atlasLocation(), TextureAtlas::new).getSprite(id.texture());
    }
}
