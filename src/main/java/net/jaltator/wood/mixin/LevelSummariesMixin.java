/*
 * Filters the world list as it comes back from loading. The hook runs when the load method
 * returns, takes the future it produced and swaps in a chained future. The chained future drops
 * any summary whose level id exactly matches one fixed string. The loading work itself is left
 * unchanged.
 */
package net.jaltator.wood.mixin;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides the {@code tactilewood-atelier-2} world from the singleplayer list.
 *
 * Target: LevelStorageSource.loadLevelSummaries returns a CompletableFuture<List<LevelSummary>>.
 */
@Mixin(LevelStorageSource.class)
public class LevelSummariesMixin {

    @Inject(method = "loadLevelSummaries", at = @At("RETURN"), cancellable = true)
    private void tactilewood$hideAtelier(LevelStorageSource.LevelCandidates candidates, CallbackInfoReturnable<CompletableFuture<List<LevelSummary>>> cir) {
        CompletableFuture<List<LevelSummary>> future = cir.getReturnValue();
        // A null future is left as vanilla returned it.
        if (future == null) return;
        // The filter runs only when loading completes, and a failed load skips it and passes the
        // failure on. The constant-first equals keeps entries with a null level id. toList returns
        // an unmodifiable list.
        cir.setReturnValue(future.thenApply(list ->

                list.stream()

                        .filter(s -> !"tactilewood-atelier-2".equals(s.getLevelId()))

                        .toList()));
    }
}
