// Stand-in for Minecraft's BlockStateModelSet: the baked model of each block state.
package net.minecraft.client.renderer.block;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Looks up each state's model in the given map, so a state that is not listed gives null.
 */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models;

    public BlockStateModelSet(Map<BlockState, BlockStateModel> models) { this.models = models; }

    public BlockStateModel get(BlockState state) { return models.get(state); }

    public Material.Baked getParticleMaterial(BlockState state) { return get(state).particleMaterial(); }
}
