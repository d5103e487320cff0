// Stand-in for Minecraft's ItemStack: only what the mod calls, plain host behaviour.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

/** A count of one item, with the damage taken so far. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count, damage;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Block block) { this(Item.byBlock(block), 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public boolean isEmpty() { return item == null || count <= 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = damage; }
    public int getMaxStackSize() { return item == null ? 64 : item.getMaxStackSize(); }
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return !isEmpty() && item.is(tag); }
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return isEmpty() ? 1 : item.getDestroySpeed(state); }

    public ItemStack copy() {
        ItemStack s = new ItemStack(item, count);
        s.damage = damage;
        return s;
    }

    /** Adds damage to a tool; at its durability one of the stack breaks. Creative players take none. */
    public void hurtAndBreak(int amount, Player owner, EquipmentSlot slot) {
        if (isEmpty() || item.getMaxDamage() <= 0 || owner != null && owner.isCreative()) return;
        damage += amount;
        if (damage >= item.getMaxDamage()) { count--; damage = 0; }
    }

    @Override public String toString() { return count + " " + item; }
}
