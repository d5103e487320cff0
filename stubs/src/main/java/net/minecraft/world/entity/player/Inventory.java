// Stand-in for Minecraft's Inventory: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** 36 slots; slot 0 is the selected one (the main hand). */
public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() { java.util.Arrays.fill(items, ItemStack.EMPTY); }

    public ItemStack getSelectedItem() { return items[selected]; }
    public void setSelectedSlot(int slot) { selected = slot; }

    /** The first slot holding that item, or -1. */
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.length; i++) if (!items[i].isEmpty() && items[i].getItem() == stack.getItem()) return i;
        return -1;
    }

    /** Takes a copy of the other's slots and selection (the client's copy of the server's). */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < items.length; i++) items[i] = other.items[i].copy();
        selected = other.selected;
    }

    /** Each stack by its slot (item, count, damage), and the selected slot. */
    public void save(ValueOutput output) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            output.putString("slot" + i, items[i].getItem().toString());
            output.putInt("slot" + i + "_count", items[i].getCount());
            output.putInt("slot" + i + "_damage", items[i].getDamageValue());
        }
        output.putInt("selected", selected);
    }

    /** Takes back what save kept. */
    public void load(ValueInput input) {
        for (int i = 0; i < items.length; i++) {
            String slot = "slot" + i;
            items[i] = input.getString(slot).map(id -> {
                ItemStack stack = new ItemStack(Item.byId(Identifier.parse(id)), input.getIntOr(slot + "_count", 1));
                stack.setDamageValue(input.getIntOr(slot + "_damage", 0));
                return stack;
            }).orElse(ItemStack.EMPTY);
        }
        selected = input.getIntOr("selected", 0);
    }

    /** The stacks held, the main hand's marked. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.length; i++)
            if (!items[i].isEmpty()) s.append(s.isEmpty() ? "" : ", ").append(items[i]).append(i == selected ? " (hand)" : "");
        return s.isEmpty() ? "empty" : s.toString();
    }

    /** Merges into matching stacks, then empty slots; true when all of it fit. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
                ItemStack s = items[i];
                if (pass == 0 && !s.isEmpty() && s.getItem() == stack.getItem()) {
                    int n = Math.min(stack.getCount(), stack.getMaxStackSize() - s.getCount());
                    s.setCount(s.getCount() + n);
                    stack.setCount(stack.getCount() - n);
                } else if (pass == 1 && s.isEmpty()) {
                    items[i] = stack.copy();
                    stack.setCount(0);
                }
            }
        }
        return stack.isEmpty();
    }
}
