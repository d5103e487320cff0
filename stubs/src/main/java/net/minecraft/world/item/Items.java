// Stand-in for Minecraft's Items: only what the mod calls, plain host behaviour.
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;

public final class Items {
    private Items() {}

    public static final Item STICK = register("stick", new Item(64, 0, Set.of()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(64, 0, Set.of()));

    static {
        // the vanilla axes, for /give and the axe checks
        String[] kinds = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};
        int[] durability = {59, 131, 250, 32, 1561, 2031};
        float[] speed = {2, 4, 6, 12, 8, 9};
        for (int i = 0; i < kinds.length; i++)
            register(kinds[i] + "_axe", new Item(1, durability[i], Set.of(ItemTags.AXES), speed[i]));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name), item);
    }
}
