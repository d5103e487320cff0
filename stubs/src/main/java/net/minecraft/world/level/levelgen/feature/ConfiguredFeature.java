// Stand-in for Minecraft's ConfiguredFeature: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** A feature with its configuration; the stand-in's features are all trees. */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F feature, FC config) {
    /** {"type": "minecraft:tree", "config": {...}}; a config that is not a tree fails to encode. */
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = RecordCodecBuilder.<ConfiguredFeature<?, ?>>create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(f -> "minecraft:tree"),
            TreeConfiguration.CODEC.fieldOf("config").forGetter(f -> (TreeConfiguration) f.config()))
            .apply(i, (type, config) -> new ConfiguredFeature<>(Feature.TREE, config)));

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.place(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }

    /** The features this one places in turn; a tree places none. */
    public Stream<Holder<ConfiguredFeature<?, ?>>> getSubFeatures() { return Stream.empty(); }
}
