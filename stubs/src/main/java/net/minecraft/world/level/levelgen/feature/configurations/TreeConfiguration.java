// Stand-in for Minecraft's TreeConfiguration: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

/** A straight trunk of height x width x width blocks, a blob of foliage at its top, and its decorators. */
public class TreeConfiguration {
    public static final Codec<TreeConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockStateProvider.CODEC.fieldOf("trunk_provider").forGetter(c -> c.trunkProvider),
            BlockStateProvider.CODEC.fieldOf("foliage_provider").forGetter(c -> c.foliageProvider),
            Codec.INT.fieldOf("height").forGetter(c -> c.height),
            Codec.INT.fieldOf("width").forGetter(c -> c.width),
            TreeDecorator.CODEC.listOf().fieldOf("decorators").forGetter(c -> c.decorators)).apply(i, TreeConfiguration::new));

    public final BlockStateProvider trunkProvider, foliageProvider;
    public final int height, width;
    public final List<TreeDecorator> decorators;

    public TreeConfiguration(BlockStateProvider trunkProvider, BlockStateProvider foliageProvider, int height, int width,
                             List<TreeDecorator> decorators) {
        this.trunkProvider = trunkProvider;
        this.foliageProvider = foliageProvider;
        this.height = height;
        this.width = width;
        this.decorators = decorators;
    }
}
