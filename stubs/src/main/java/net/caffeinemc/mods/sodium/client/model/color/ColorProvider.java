// Stand-in for Sodium's ColorProvider: only what the mod calls; the stand-in has no Sodium mesher.
package net.caffeinemc.mods.sodium.client.model.color;

import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;

public interface ColorProvider<T> {
    void getColors(LevelSlice slice, BlockPos pos, BlockPos.MutableBlockPos scratch, T state, ModelQuadView quad, int[] colors, boolean blend);
}
