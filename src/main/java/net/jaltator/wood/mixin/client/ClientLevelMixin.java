package net.jaltator.wood.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.jaltator.wood.client.WoodTreeCache;

/**
 * Every block change that reaches the client level (sent by the server, or predicted by the client)
 * ends in sendBlockUpdated: the tree cache hears of each one, so a tree baked over several ticks is
 * scanned again once its blocks are there.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void tactilewood$blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        WoodTreeCache.blockChanged(pos, oldState, newState);
    }
}
