// Stand-in for NeoForge's PlayerInteractEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus when a player clicks a block, on the side (client or server) of that player. */
public abstract class PlayerInteractEvent extends Event {
    private final Player player;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, BlockPos pos) {
        this.player = player;
        this.pos = pos;
    }

    public Player getEntity() { return player; }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return player.level(); }

    /** A left press on a block (START), its end (STOP, ABORT), or the client holding it (CLIENT_HOLD).
     *  Cancelled: the block is not hit. */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, Action action) {
            super(player, pos);
            this.action = action;
        }

        public Action getAction() { return action; }

        public enum Action { START, STOP, ABORT, CLIENT_HOLD }
    }

    /** A right click on a block. Cancelled: neither the block nor the held item is used. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, BlockPos pos) { super(player, pos); }
    }
}
