// Stand-in for Minecraft's TreeConfiguration: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/** A straight trunk of height x width x width blocks, and a blob of foliage at its top. */
public class TreeConfiguration {
    public static final Codec<TreeConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockStateProvider.CODEC.fieldOf("trunk_provider").forGetter(c -> c.trunkProvider),
            BlockStateProvider.CODEC.fieldOf("foliage_provider").forGetter(c -> c.foliageProvider),
            Codec.INT.fieldOf("height").forGetter(c -> c.height),
            Codec.INT.fieldOf("width").forGetter(c -> c.width)).apply(i, TreeConfiguration::new));

    public final BlockStateProvider trunkProvider, foliageProvider;
    public final int height, width;

    public TreeConfiguration(BlockStateProvider trunkProvider, BlockStateProvider foliageProvider, int height, int width) {
        this.trunkProvider = trunkProvider;
        this.foliageProvider = foliageProvider;
        this.height = height;
        this.width = width;
    }
}
