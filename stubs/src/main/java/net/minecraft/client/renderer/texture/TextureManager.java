// Stand-in for Minecraft's TextureManager: the textures registered by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered under the id, or null. */
    public AbstractTexture getTexture(Identifier id) { return byId.get(id); }

    public void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }
}
