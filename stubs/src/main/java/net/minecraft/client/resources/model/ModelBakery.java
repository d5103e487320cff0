// Stand-in for Minecraft's ModelBakery: only the result of a bake, which model events hand out.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelBakery {
    private ModelBakery() {}

    /** Bakes every state of every registered block as a cube of its block's texture. */
    public static BakingResult bakeCubes(TextureAtlas atlas) {
        Map<BlockState, BlockStateModel> models = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            CubeModel cube = CubeModel.of(atlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath())),
                    block instanceof LeavesBlock);
            for (BlockState state : block.getStateDefinition().getPossibleStates()) models.put(state, cube);
        }
        return new BakingResult(models);
    }

    /** The baked models by block state; the map is mutable, and the model set serves it. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {}
}
