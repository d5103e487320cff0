// Stand-in for Minecraft's ItemEntity: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack lying in the level. */
public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(null, level);
        width = height = 0.25f;
        this.item = item;
        teleportTo(x, y, z);
    }
}
