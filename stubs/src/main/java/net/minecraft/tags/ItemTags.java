// Stand-in for Minecraft's ItemTags: only what the mod calls, plain host behaviour.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> AXES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "axes"));
}
