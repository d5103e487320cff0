// Stand-in for Minecraft's SpriteSource: a source of sprites for an atlas, run on a resource reload.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SpriteSource {
    /** Maps texture files ("ns:textures/x.png") to sprite names ("ns:x") and back. */
    IdConverter TEXTURE_ID_CONVERTER = new IdConverter("textures", ".png");

    void run(ResourceManager resourceManager, Output output);

    MapCodec<? extends SpriteSource> codec();

    interface Output {
        void add(Identifier id, Loader loader);
    }

    /** Builds the sprite when the atlas is stitched; null when it could not be made. */
    @FunctionalInterface
    interface Loader {
        SpriteContents get(ResourceManager resourceManager);
    }

    record IdConverter(String prefix, String extension) {
        public Identifier fileToId(Identifier file) {
            String p = file.getPath();
            return Identifier.fromNamespaceAndPath(file.getNamespace(), p.substring(prefix.length() + 1, p.length() - extension.length()));
        }

        public Identifier idToFile(Identifier id) {
            return Identifier.fromNamespaceAndPath(id.getNamespace(), prefix + "/" + id.getPath() + extension);
        }
    }
}
