// Stand-in for Minecraft's BlockStateModel: a block state's baked model, as parts; the positioned
// forms default to the plain ones.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gives a block state's parts, particle material and material flags, either with or without its
 * place in a level.
 */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    Material.Baked particleMaterial();

    int materialFlags();

    default void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts) {
        collectParts(random, parts);
    }

    default Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) { return particleMaterial(); }

    default int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) { return materialFlags(); }
}
