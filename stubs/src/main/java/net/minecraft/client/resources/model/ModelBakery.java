// Stand-in for Minecraft's ModelBakery: only the result of a bake, which model events hand out.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelBakery {
    private ModelBakery() {}

    /** The baked models by block state; the map is mutable, and the model set serves it. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {}
}
