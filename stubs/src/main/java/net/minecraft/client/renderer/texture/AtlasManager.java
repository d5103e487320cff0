// Stand-in for Minecraft's AtlasManager: the atlases by location; the blocks atlas is built from its
// definition's sprite sources.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceList;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class AtlasManager {
    /** The blocks atlas's definition: atlases/blocks.json of the minecraft namespace, in every pack. */
    private static final Identifier BLOCKS_DEFINITION = Identifier.fromNamespaceAndPath("minecraft", "blocks");

    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlasSprite get(SpriteId id) {
        return getAtlasOrThrow(id.atlasLocation()).getSprite(id.texture());
    }

    public TextureAtlas getAtlasOrThrow(Identifier location) { return atlases.computeIfAbsent(location, TextureAtlas::new); }

    /** Runs the blocks atlas's sprite sources (decoded with the types given), makes each sprite listed and
     *  stitches those made; prints what it holds. */
    public void reloadBlocks(ResourceManager resources, Map<Identifier, MapCodec<? extends SpriteSource>> types) {
        SpriteSourceList sources = SpriteSourceList.load(resources, BLOCKS_DEFINITION, types);
        List<SpriteContents> made = new ArrayList<>();
        for (SpriteSource.Loader loader : sources.list(resources).values()) {
            SpriteContents c = loader.get(resources);
            if (c != null) made.add(c);
        }
        TextureAtlas atlas = getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS);
        atlas.upload(made);
        Map<String, Integer> byNamespace = new TreeMap<>();
        for (SpriteContents c : made) byNamespace.merge(c.name().getNamespace(), 1, Integer::sum);
        System.out.printf("atlas %s: %d sprites %s from %d sources, %dx%d, with the missing sprite%n",
                TextureAtlas.LOCATION_BLOCKS, made.size(), byNamespace, sources.size(), atlas.width(), atlas.height());
    }
}
