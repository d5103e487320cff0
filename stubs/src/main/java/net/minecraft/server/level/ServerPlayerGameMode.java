// Stand-in for Minecraft's ServerPlayerGameMode: the server's side of a player breaking and using blocks, plain host behaviour.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock;

/**
 * What the client's presses and clicks do on the server. Each is posted on the game bus first; a
 * cancelled one does nothing. A creative press breaks the block at once, a survival one only when a
 * tick of hitting is enough, else when the client reports the break done (STOP).
 */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    /** The block whose break a press started and the server let through; null for none. */
    private BlockPos destroying;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public void handleBlockBreakAction(BlockPos pos, LeftClickBlock.Action action, Direction face) {
        BlockPos started = destroying;
        destroying = null;
        if (NeoForge.EVENT_BUS.post(new LeftClickBlock(player, pos, action)).isCanceled()) return;
        BlockState state = player.level().getBlockState(pos);
        if (action == LeftClickBlock.Action.START) {
            if (player.isCreative() || state.getDestroyProgress(player, player.level(), pos) >= 1) destroyBlock(pos);
            else destroying = pos;
        } else if (action == LeftClickBlock.Action.STOP && pos.equals(started)) {
            destroyBlock(pos);
        }
    }

    /** Breaks the block: air, its break sound and, in survival, its item dropped if it has loot. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1F, 0.8F);
        if (!player.isCreative() && state.dropsItem())
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, new ItemStack(state.getBlock())));
        return true;
    }

    /** A right click on a block: bone meal feeds a block that takes it, a block item is placed against the face. */
    public void useItemOn(BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (NeoForge.EVENT_BUS.post(new RightClickBlock(player, pos)).isCanceled()) return;
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        ItemStack stack = player.getMainHandItem();
        if (stack.getItem() == Items.BONE_MEAL && state.getBlock() instanceof BonemealableBlock grows) {
            grows.performBonemeal(level, level.getRandom(), pos, state);
        } else if (stack.getItem() instanceof BlockItem item) {
            BlockPos at = state.canBeReplaced() ? pos : pos.relative(hit.getDirection());
            BlockState placed = item.getBlock().defaultBlockState();
            if (!level.getBlockState(at).canBeReplaced() || !placed.canSurvive(level, at)) return;
            level.setBlock(at, placed, Block.UPDATE_ALL);
        } else {
            return;
        }
        if (!player.isCreative()) stack.setCount(stack.getCount() - 1);
    }
}
