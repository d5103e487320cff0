// Stand-in for Minecraft's BlockStateProvider: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The state a feature places; the stand-in's providers hold a single state. */
public class BlockStateProvider {
    public static final Codec<BlockStateProvider> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(p -> "minecraft:simple_state_provider"),
            BlockState.CODEC.fieldOf("state").forGetter(p -> p.state)).apply(i, (type, state) -> new BlockStateProvider(state)));

    private final BlockState state;

    private BlockStateProvider(BlockState state) { this.state = state; }

    public static BlockStateProvider simple(Block block) { return new BlockStateProvider(block.defaultBlockState()); }

    public BlockState getState(RandomSource random, BlockPos pos) { return state; }
}
