package net.jaltator.wood.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The swing + hold on registered tree logs. TWO pieces:
 *
 *  1. swing — the initial press on a targeted tree log is swallowed while WoodCutting suppresses it.
 *
 *  2. HOLD — while the button is held on our log, vanilla's repeated hit is CANCELLED and each chop
 *     is driven via gameMode directly once the hold is ready. When RELEASED (leftDown false) the call
 *     falls through to vanilla.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftAttackMixin {

    /**
     * The swing: a targeted tree log swallows the initial press when WoodCutting says the swing is
     * suppressed; startAttack then returns false.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void tactilewood$holdTheSwing(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        // Only a press on a registered tree log can be swallowed. Anywhere else startAttack runs
        // unchanged.
        if (targetedTreeLog() != null && net.jaltator.wood.cut.WoodCutting.swingSuppressed(
                net.minecraft.client.Minecraft.getInstance().player,
                net.minecraft.client.Minecraft.getInstance().level, targetedTreeLog())) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void tactilewood$holdRepeatsTheBlow(boolean leftDown, CallbackInfo ci) {
        // Held on a targeted tree log: cancel vanilla's repeat. Released or off the log: vanilla runs.
        BlockPos pos = targetedTreeLog();
        // A released button or no registered log returns before cancelling, so vanilla
        // continueAttack runs as usual.
        if (!leftDown || pos == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Once the hold is ready, start the next chop ourselves and swing the arm if it went through.
        if (mc.hitResult instanceof BlockHitResult hit && net.jaltator.wood.cut.WoodCutting.holdReady(mc.player, mc.level, pos)) {
            // The arm swings only when startDestroyBlock reports that the chop started.
            if (mc.gameMode.startDestroyBlock(pos, hit.getDirection())) mc.player.swing(InteractionHand.MAIN_HAND);
        }
        // Cancelled even while the hold isn't ready, so vanilla never advances the break on a held
        // tree log. Chops come only through the call above.
        ci.cancel();
    }

    /** The log the crosshair is on, if it's a registered tree log, else null. */
    private static BlockPos targetedTreeLog() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        // Both checks are needed, because a miss can still be a BlockHitResult whose type is MISS.
        if (!(mc.hitResult instanceof BlockHitResult hit) || mc.hitResult.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.getBlockPos();
        // A log block that isn't registered returns null and gets vanilla attack handling.
        return (net.jaltator.wood.tree.TreeBlocks.isLog(mc.level.getBlockState(pos))
                && net.jaltator.wood.tree.WoodTreeLogs.isRegistered(mc.level, pos)) ? pos : null;
    }
}
