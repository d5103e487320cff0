// Stand-in for Minecraft's SaplingBlock: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Stands on dirt or grass; bonemeal first ripens it (stage 1), then grows its tree feature. */
public class SaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    private final Supplier<ConfiguredFeature<?, ?>> tree;

    public SaplingBlock(Supplier<ConfiguredFeature<?, ?>> tree, BlockBehaviour.Properties properties) {
        super(properties);
        this.tree = tree;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.is(Blocks.DIRT) || below.is(Blocks.GRASS_BLOCK);
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.setValue(STAGE, 1), UPDATE_KNOWN_SHAPE | UPDATE_CLIENTS);
            return;
        }
        // the sapling makes way for the trunk, and comes back if the tree cannot grow
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_KNOWN_SHAPE | UPDATE_CLIENTS);
        if (!tree.get().place(level, level.getChunkSource().getGenerator(), random, pos))
            level.setBlock(pos, state, UPDATE_KNOWN_SHAPE | UPDATE_CLIENTS);
    }
}
