// Stand-in for NeoForge's RegisterSpriteSourcesEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus at start: sprite source types, by the id atlas files name them with. */
public class RegisterSpriteSourcesEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpriteSource>> types;

    public RegisterSpriteSourcesEvent(Map<Identifier, MapCodec<? extends SpriteSource>> types) { this.types = types; }

    public void register(Identifier id, MapCodec<? extends SpriteSource> codec) { types.put(id, codec); }
}
