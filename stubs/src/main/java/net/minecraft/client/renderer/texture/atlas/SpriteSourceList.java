// Stand-in for Minecraft's SpriteSourceList: an atlas's sprite sources, as every pack's atlas definition
// names them, and the sprites they list.
package net.minecraft.client.renderer.texture.atlas;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class SpriteSourceList {
    private final List<SpriteSource> sources;

    private SpriteSourceList(List<SpriteSource> sources) { this.sources = sources; }

    /** The sources of atlases/NAME.json in every pack that has one, each decoded by the codec of its "type". */
    public static SpriteSourceList load(ResourceManager resources, Identifier atlas, Map<Identifier, MapCodec<? extends SpriteSource>> types) {
        Identifier file = Identifier.fromNamespaceAndPath(atlas.getNamespace(), "atlases/" + atlas.getPath() + ".json");
        List<SpriteSource> sources = new ArrayList<>();
        for (Resource r : resources.getResourceStack(file)) {
            try (Reader in = new InputStreamReader(r.open(), StandardCharsets.UTF_8)) {
                for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("sources")) {
                    Identifier type = Identifier.parse(e.getAsJsonObject().get("type").getAsString());
                    MapCodec<? extends SpriteSource> codec = types.get(type);
                    if (codec == null) System.out.println("unknown sprite source type " + type + " in " + file);
                    else codec.decode(JsonOps.INSTANCE, e).result().ifPresentOrElse(sources::add,
                            () -> System.out.println("bad sprite source " + e + " in " + file));
                }
            } catch (IOException | RuntimeException x) {
                System.out.println("could not read " + file + ": " + x);
            }
        }
        return new SpriteSourceList(sources);
    }

    public int size() { return sources.size(); }

    /** Runs every source: the sprites by name, a later source's sprite taking the place of an earlier one's. */
    public Map<Identifier, SpriteSource.Loader> list(ResourceManager resources) {
        Map<Identifier, SpriteSource.Loader> out = new LinkedHashMap<>();
        for (SpriteSource s : sources) s.run(resources, out::put);
        return out;
    }
}
