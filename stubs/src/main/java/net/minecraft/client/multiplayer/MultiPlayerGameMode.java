// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking and using blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock;

/**
 * A press is posted on the client, then goes to the server (which posts its own); each side's cancel
 * stops only that side. A survival break the client let through adds up while the button is held
 * (LeftClickBlock CLIENT_HOLD each tick) and is reported to the server when whole (STOP).
 */
public class MultiPlayerGameMode {
    /** The server's end of the connection. */
    private final ServerPlayerGameMode server;
    private BlockPos destroying;
    private float progress;

    public MultiPlayerGameMode(ServerPlayerGameMode server) { this.server = server; }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = Minecraft.getInstance().player;
        boolean cancelled = NeoForge.EVENT_BUS.post(new LeftClickBlock(player, pos, LeftClickBlock.Action.START)).isCanceled();
        server.handleBlockBreakAction(pos, LeftClickBlock.Action.START, face);
        destroying = null;
        progress = cancelled || player.isCreative() ? 0 : player.level().getBlockState(pos).getDestroyProgress(player, player.level(), pos);
        if (progress > 0 && progress < 1) destroying = pos;
        return true;
    }

    /** One tick of the button held on the block; another block than the one being broken starts anew. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!pos.equals(destroying)) return startDestroyBlock(pos, face);
        LocalPlayer player = Minecraft.getInstance().player;
        if (NeoForge.EVENT_BUS.post(new LeftClickBlock(player, pos, LeftClickBlock.Action.CLIENT_HOLD)).isCanceled()) return true;
        progress += player.level().getBlockState(pos).getDestroyProgress(player, player.level(), pos);
        if (progress >= 1) {
            destroying = null;
            server.handleBlockBreakAction(pos, LeftClickBlock.Action.STOP, face);
        }
        return true;
    }

    /** The button released before the break was whole. */
    public void stopDestroyBlock() {
        if (destroying != null) server.handleBlockBreakAction(destroying, LeftClickBlock.Action.ABORT, Direction.DOWN);
        destroying = null;
    }

    /** A right click on a block: posted on the client; cancelled, nothing happens, else the server uses the held item on it. */
    public void useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (!NeoForge.EVENT_BUS.post(new RightClickBlock(player, hit.getBlockPos())).isCanceled()) server.useItemOn(hit);
    }
}
