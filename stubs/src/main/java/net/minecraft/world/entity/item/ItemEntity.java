// Stand-in for Minecraft's ItemEntity: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity.item;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** A dropped stack lying in the level: it falls and slides to rest; a player touching it takes it. */
public class ItemEntity extends Entity {
    /** Ticks before a dropped stack can be taken. */
    private static final int PICKUP_DELAY = 10;

    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(null, level);
        width = height = 0.25f;
        this.item = item;
        teleportTo(x, y, z);
    }

    /** The stack a save kept. */
    public static ItemStack stackOf(ValueInput saved) {
        return new ItemStack(Item.byId(Identifier.parse(saved.getString("Item").orElseThrow())), saved.getIntOr("Count", 1));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("Item", item.getItem().toString());
        output.putInt("Count", item.getCount());
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement().add(0, -0.04, 0);
        move(MoverType.SELF, v);
        setDeltaMovement(onGround() ? new Vec3(v.x * 0.5, 0, v.z * 0.5) : v.scale(0.98));
        if (tickCount > 6000) discard();
    }

    /** What fits goes into the inventory; the rest stays on the ground. */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || tickCount < PICKUP_DELAY || isRemoved()) return;
        int before = item.getCount();
        player.getInventory().add(item);
        if (item.getCount() == before) return;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F, 1F);
        if (item.isEmpty()) discard();
    }
}
