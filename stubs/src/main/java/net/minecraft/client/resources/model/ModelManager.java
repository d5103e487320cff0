// Stand-in for Minecraft's ModelManager: holds the block state models of the last bake.
package net.minecraft.client.resources.model;

import java.util.HashMap;

import net.minecraft.client.renderer.block.BlockStateModelSet;

public class ModelManager {
    private BlockStateModelSet blockStateModelSet = new BlockStateModelSet(new HashMap<>());

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModelSet; }

    /** Serves a new bake. */
    public void apply(ModelBakery.BakingResult result) { blockStateModelSet = new BlockStateModelSet(result.blockStateModels()); }
}
