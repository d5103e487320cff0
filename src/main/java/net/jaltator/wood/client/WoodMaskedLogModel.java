package net.jaltator.wood.client;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.tree.GrowthParams;

/**
 * Block model wrapper for logs: a log the section index draws as a prism gives no cube of its
 * own, any other log falls through to the delegate.
 */
public record WoodMaskedLogModel(BlockStateModel delegate) implements BlockStateModel {

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts) {
        // With rendering off this model is a plain pass-through.
        if (GrowthParams.renderEnabled && WoodSectionIndex.isTreeLog(pos)) return;
        delegate.collectParts(level, pos, state, random, parts);
    }

    /**
     * Without a position nothing is masked. The section renderer and the log entity renderers read
     * the log's sprites through this path.
     */
    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { delegate.collectParts(random, parts); }
    @Override public Material.Baked particleMaterial() { return delegate.particleMaterial(); }
    @Override public int materialFlags() { return delegate.materialFlags(); }
    @Override public Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) { return delegate.particleMaterial(level, pos, state); }
    @Override public int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) { return delegate.materialFlags(level, pos, state); }
}
