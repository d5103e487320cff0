// Stand-in for Minecraft's Inventory: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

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

    public void clearContent() { java.util.Arrays.fill(items, ItemStack.EMPTY); }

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
