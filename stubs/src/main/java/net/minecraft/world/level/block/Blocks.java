// Stand-in for Minecraft's Blocks: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

/** The vanilla blocks the stand-in world uses, registered in BuiltInRegistries.BLOCK when this class loads. */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of().air().noOcclusion()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f)));
    /**
     * Unlike Minecraft's grass block, this one has no snowy property, so it has a single state.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    /**
     * Water here is a plain block with no level property and no fluid, where Minecraft's water is
     * a liquid block with sixteen level states.
     */
    public static final Block WATER = register("water", new Block(Properties.of().strength(100f).noOcclusion().replaceable()));
    public static final Block TORCH = register("torch", new Block(Properties.of().noOcclusion().lightLevel(s -> 14)));
    public static final Block WALL_TORCH = register("wall_torch", new Plain(Properties.of().noOcclusion().lightLevel(s -> 14),
            BlockStateProperties.HORIZONTAL_FACING));
    /**
     * Minecraft's vine has up, north, east, south and west properties; this one has only up, so a
     * vine here cannot record which side it hangs on.
     */
    public static final Block VINE = register("vine", new Plain(Properties.of().strength(0.2f).noOcclusion().replaceable()
            .sound(SoundType.GRASS), BlockStateProperties.UP));

    public static final Block OAK_LOG = log("oak_log");
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block OAK_SAPLING = sapling("oak");
    public static final Block BIRCH_LOG = log("birch_log");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block BIRCH_SAPLING = sapling("birch");
    public static final Block SPRUCE_LOG = log("spruce_log");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block SPRUCE_SAPLING = sapling("spruce");
    public static final Block DARK_OAK_LOG = log("dark_oak_log");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");
    public static final Block DARK_OAK_SAPLING = sapling("dark_oak");

    private static Block log(String name) {
        Block b = register(name, new Plain(Properties.of().strength(2f).sound(SoundType.WOOD), BlockStateProperties.AXIS));
        b.registerDefaultState(b.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        return b;
    }

    private static Block leaves(String name) {
        return register(name, new LeavesBlock(Properties.of().strength(0.2f).noOcclusion().sound(SoundType.GRASS)));
    }

    /** Grows the vanilla tree feature of the same name. */
    private static Block sapling(String wood) {
        // Each sapling grows only the one feature named after its wood, unlike Minecraft, where
        // oak may also grow a fancy tree and a lone dark oak sapling does not grow without four in
        // a square.
        Identifier tree = Identifier.fromNamespaceAndPath("minecraft", wood);
        return register(wood + "_sapling", new SaplingBlock(() -> TreeFeature.VANILLA.get(tree),
                Properties.of().noOcclusion().sound(SoundType.GRASS)));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), block);
    }

    /** A block whose only rule is its list of properties (logs, vines). */
    private static final class Plain extends Block {
        private final Property<?>[] props;

        Plain(Properties p, Property<?>... props) {
            this.props = props;
            super(p);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(props);
        }
    }
}
