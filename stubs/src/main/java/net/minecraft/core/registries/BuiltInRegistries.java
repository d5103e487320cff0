// Stand-in for Minecraft's BuiltInRegistries: only what the mod calls, plain host behaviour.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The static registries; REGISTRY finds each by its key's identifier. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Identifier AIR = Identifier.fromNamespaceAndPath("minecraft", "air");
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "root")), null);
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, AIR);
    public static final Registry<Item> ITEM = add(Registries.ITEM, AIR);
    /**
     * No default key is given here, while Minecraft's own entity-type registry has pig as its
     * default.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, Identifier defaultKey) {
        return Registry.register(REGISTRY, key.identifier(), new Registry<>(key, defaultKey));
    }
}
