/*
 * Checks how TreeBlocks classifies block states as logs, leaves, vines and upright logs, and how
 * it looks up ids. It uses vanilla blocks plus three blocks registered under a made-up mod
 * namespace. The mod blocks are static fields, so they are built and registered once, when the
 * class is first loaded, before any test runs.
 */
package net.jaltator.wood.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The tree block rules: by id, class and axis, with no level and no tags. */
class TreeBlocksTest {

    /** A block of another mod, registered under {@code examplemod:path}, with or without an axis. */
    private static Block modBlock(String path, boolean axis) {
        // The anonymous subclass adds AXIS to the state definition, so its default state carries
        // an axis value as vanilla logs do; the other branch has no axis property at all.
        Block b = axis ? new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(BlockStateProperties.AXIS);
            }
        } : new Block(BlockBehaviour.Properties.of());
        // Registering gives the block an id in the global block registry, which the id-based rules
        // read.
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("examplemod", path), b);
    }

    private static final Block PALM_LOG = modBlock("palm_log", true);
    private static final Block LOG_PILE = modBlock("log_pile", true);
    private static final Block MUSHROOM_STEM = modBlock("mushroom_stem", false);

    private static final BlockState OAK = Blocks.OAK_LOG.defaultBlockState();
    private static final BlockState OAK_X = OAK.setValue(BlockStateProperties.AXIS, Direction.Axis.X);
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();

    @Test
    void classification() {
        // A log is an axis block named like wood, of any mod and lying any way.
        assertTrue(TreeBlocks.isLog(OAK));
        assertTrue(TreeBlocks.isLog(OAK_X));
        assertTrue(TreeBlocks.isLog(PALM_LOG.defaultBlockState()));
        // log_pile has an axis and a path containing log, yet it must not count as a log.
        assertFalse(TreeBlocks.isLog(LOG_PILE.defaultBlockState()));
        assertFalse(TreeBlocks.isLog(MUSHROOM_STEM.defaultBlockState()));
        assertFalse(TreeBlocks.isLog(DIRT));
        assertFalse(TreeBlocks.isLog(Blocks.OAK_LEAVES.defaultBlockState()));

        assertTrue(TreeBlocks.isLeaf(Blocks.OAK_LEAVES.defaultBlockState()));
        assertFalse(TreeBlocks.isLeaf(OAK));
        assertTrue(TreeBlocks.isVine(Blocks.VINE.defaultBlockState()));
        assertFalse(TreeBlocks.isVine(Blocks.OAK_LEAVES.defaultBlockState()));

        // Upright: a log standing on its end.
        assertTrue(TreeBlocks.isUpright(OAK));
        // OAK_X is still a log but lies along X, so it is not upright; dirt fails because it is
        // not a log.
        assertFalse(TreeBlocks.isUpright(OAK_X));
        assertFalse(TreeBlocks.isUpright(DIRT));

        // id gives the registry key of the state's block.
        assertEquals(Identifier.fromNamespaceAndPath("minecraft", "oak_log"), TreeBlocks.id(OAK));
    }
}
