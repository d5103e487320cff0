// Stand-in for Minecraft's TreeFeature: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.feature;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.neoforged.fml.loading.MixinHandlers;

/** A straight trunk rooted on dirt or grass (dirt goes under each trunk column) and a ball of foliage around its top. */
public class TreeFeature extends Feature<TreeConfiguration> {
    /**
     * The vanilla tree features by id, in registration order: oak, birch, spruce, the two-wide dark oak, and the oak
     * with a beehive decorator (the same tree but for its decorators).
     */
    public static final Map<Identifier, ConfiguredFeature<?, ?>> VANILLA = vanilla();

    private static final int FLAGS = Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE;

    /** Places the tree; the mixins injected at RETURN see (and may change) the answer. */
    @Override
    public boolean place(FeaturePlaceContext<TreeConfiguration> context) {
        return MixinHandlers.injectReturnable(TreeFeature.class, "place", "RETURN", grow(context), context).getReturnValue();
    }

    private boolean grow(FeaturePlaceContext<TreeConfiguration> context) {
        TreeConfiguration c = context.config();
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        BlockState ground = level.getBlockState(origin.below());
        if (!ground.is(Blocks.DIRT) && !ground.is(Blocks.GRASS_BLOCK)) return false;
        for (int dx = 0; dx < c.width; dx++)
            for (int dz = 0; dz < c.width; dz++)
                for (int y = 0; y < c.height; y++) if (!free(level.getBlockState(origin.offset(dx, y, dz)))) return false;
        for (int dx = 0; dx < c.width; dx++)
            for (int dz = 0; dz < c.width; dz++) {
                BlockPos foot = origin.offset(dx, 0, dz);
                BlockState below = level.getBlockState(foot.below());
                if (below.is(Blocks.GRASS_BLOCK) || below.canBeReplaced()) level.setBlock(foot.below(), Blocks.DIRT.defaultBlockState(), FLAGS);
                for (int y = 0; y < c.height; y++)
                    level.setBlock(foot.above(y), c.trunkProvider.getState(context.random(), foot.above(y)), FLAGS);
            }
        // foliage radius grows with the trunk's width; the ball is centred on the trunk's top
        int r = c.width + 1, top = c.height - 1;
        double mid = (c.width - 1) / 2.0, reach = (r + 0.5) * (r + 0.5);
        for (int dx = -r; dx < c.width + r; dx++)
            for (int dz = -r; dz < c.width + r; dz++)
                for (int dy = top - r; dy <= top + r; dy++) {
                    double ox = dx - mid, oy = dy - top, oz = dz - mid;
                    BlockPos p = origin.offset(dx, dy, dz);
                    if (ox * ox + oy * oy + oz * oz <= reach && level.getBlockState(p).canBeReplaced())
                        level.setBlock(p, c.foliageProvider.getState(context.random(), p), FLAGS);
                }
        return true;
    }

    /** Room for the trunk: air and the like, leaves, saplings. */
    private static boolean free(BlockState s) {
        return s.canBeReplaced() || s.getBlock() instanceof LeavesBlock || s.getBlock() instanceof SaplingBlock;
    }

    private static Map<Identifier, ConfiguredFeature<?, ?>> vanilla() {
        Map<Identifier, ConfiguredFeature<?, ?>> m = new LinkedHashMap<>();
        tree(m, "oak", Blocks.OAK_LOG, Blocks.OAK_LEAVES, 5, 1, List.of());
        tree(m, "birch", Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, 6, 1, List.of());
        tree(m, "spruce", Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 7, 1, List.of());
        tree(m, "dark_oak", Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES, 6, 2, List.of());
        tree(m, "oak_bees_005", Blocks.OAK_LOG, Blocks.OAK_LEAVES, 5, 1, List.of(new TreeDecorator("minecraft:beehive", 0.05f)));
        return Collections.unmodifiableMap(m);
    }

    private static void tree(Map<Identifier, ConfiguredFeature<?, ?>> m, String name, Block log, Block leaves, int height, int width,
                             List<TreeDecorator> decorators) {
        m.put(Identifier.fromNamespaceAndPath("minecraft", name), new ConfiguredFeature<>(Feature.TREE,
                new TreeConfiguration(BlockStateProvider.simple(log), BlockStateProvider.simple(leaves), height, width, decorators)));
    }
}
