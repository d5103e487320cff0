// Stand-in for Minecraft's ModelBakery: only the result of a bake, which model events hand out.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelBakery {
    private ModelBakery() {}

    /** Bakes every state of every registered block as a box of its block's texture. */
    public static BakingResult bakeCubes(TextureAtlas atlas) {
        Map<BlockState, BlockStateModel> models = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            TextureAtlasSprite sprite = atlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
            boolean leaves = block instanceof LeavesBlock;
            // Torches are a stick 2/16 wide and 10/16 tall; leaves are cutout and tinted.
            CubeModel cube = block == Blocks.TORCH || block == Blocks.WALL_TORCH
                    ? CubeModel.box(sprite, ChunkSectionLayer.CUTOUT, -1, 7 / 16f, 0, 7 / 16f, 9 / 16f, 10 / 16f, 9 / 16f)
                    : CubeModel.box(sprite, leaves ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID, leaves ? 0 : -1, 0, 0, 0, 1, 1, 1);
            for (BlockState state : block.getStateDefinition().getPossibleStates()) models.put(state, cube);
        }
        return new BakingResult(models);
    }

    /** The baked models by block state; the map is mutable, and the model set serves it. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {}
}
