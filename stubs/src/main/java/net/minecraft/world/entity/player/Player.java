// Stand-in for Minecraft's Player: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A player: game mode, inventory with the selected slot as main hand (both saved with it); messages are printed. */
public abstract class Player extends Entity {
    private static final UUID PROFILE_ID = UUID.nameUUIDFromBytes("Player".getBytes());
    private final Inventory inventory = new Inventory();
    protected GameType gameMode = GameType.SURVIVAL;

    public Player(Level level) { super(null, level); }

    @Override public float getEyeHeight() { return 1.62f; }

    /** The one local profile: the client's player and the server's share its id, as in single player. */
    @Override public UUID getUUID() { return PROFILE_ID; }

    public Inventory getInventory() { return inventory; }
    public GameType gameMode() { return gameMode; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public ItemStack getItemInHand(InteractionHand hand) { return inventory.getSelectedItem(); }
    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }
    public void swing(InteractionHand hand) {}

    /** Throws the stack from the eyes, as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + getEyeHeight() - 0.3, getZ(), stack);
        item.setDeltaMovement(getViewVector(1f).scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("mode", gameMode.name());
        inventory.save(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.getString("mode").ifPresent(m -> gameMode = GameType.valueOf(m));
        inventory.load(input);
    }

    public void sendSystemMessage(Component message) { System.out.println("[chat] " + message.getString()); }
    public void sendOverlayMessage(Component message) { System.out.println("[overlay] " + message.getString()); }
}
