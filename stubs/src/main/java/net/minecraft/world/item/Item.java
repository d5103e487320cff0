// Stand-in for Minecraft's Item: only what the mod calls, plain host behaviour.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/** An item kind: stack size, durability (0: none), tags. */
public class Item {
    private static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final int maxStackSize, maxDamage;
    private final Set<TagKey<Item>> tags;
    /** How fast it breaks the blocks it is the tool of (an axe: wooden blocks); 1 elsewhere. */
    private final float speed;

    public Item(int maxStackSize, int maxDamage, Set<TagKey<Item>> tags) { this(maxStackSize, maxDamage, tags, 1); }

    public Item(int maxStackSize, int maxDamage, Set<TagKey<Item>> tags, float speed) {
        this.maxStackSize = maxStackSize; this.maxDamage = maxDamage; this.tags = tags; this.speed = speed;
    }

    /** The block's item, registered under the block's id on first use. */
    public static synchronized Item byBlock(Block block) {
        return BY_BLOCK.computeIfAbsent(block, b ->
                Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b)));
    }

    /** The item registered under the id, else the item of the block registered under it; null: none. */
    public static Item byId(Identifier id) {
        return BuiltInRegistries.ITEM.getOptional(id).or(() -> BuiltInRegistries.BLOCK.getOptional(id).map(Item::byBlock)).orElse(null);
    }

    public float getDestroySpeed(BlockState state) {
        return is(ItemTags.AXES) && state.getSoundType() == SoundType.WOOD ? speed : 1;
    }

    public int getMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public boolean is(TagKey<Item> tag) { return tags.contains(tag); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
