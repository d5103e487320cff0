package net.jaltator.wood.tree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Which blocks are tree blocks. The test reads only the block's registry id, its class and its
 * properties, so it works on any state, with no level and before tags are loaded (models are
 * wrapped at client start). A log is an axis block whose id ends in {@code _log}, {@code _wood},
 * {@code _stem} or {@code _hyphae}, stripped or not; a leaf is a {@link LeavesBlock} or a
 * {@code _leaves} id; a vine is {@code vine} or a {@code _vine(s)} id.
 */
public final class TreeBlocks {

    private TreeBlocks() {}

    private static final int LOG = 1, LEAF = 2, VINE = 4;
    /** Kind bits per block, worked out on first sight; the floods ask for thousands of cells. */
    private static final Map<Block, Integer> KIND = new ConcurrentHashMap<>();

    /**
     * Hook called at mod construction with the other static hooks. The test needs no tags and no
     * event, so nothing is attached here.
     */
    public static void register() {}

    public static boolean isLog(BlockState s) { return (kind(s) & LOG) != 0; }

    public static boolean isLeaf(BlockState s) { return (kind(s) & LEAF) != 0; }

    public static boolean isVine(BlockState s) { return (kind(s) & VINE) != 0; }

    /** A log standing up: its axis is vertical. */
    public static boolean isUpright(BlockState s) {
        return isLog(s) && s.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y;
    }

    /** The block's registry id, e.g. {@code minecraft:oak_log}. */
    public static Identifier id(BlockState s) {
        return BuiltInRegistries.BLOCK.getKey(s.getBlock());
    }

    /** The state turned along {@code axis}; a state without an axis comes back unchanged. */
    public static BlockState withAxis(BlockState s, Direction.Axis axis) {
        return s.hasProperty(BlockStateProperties.AXIS) ? s.setValue(BlockStateProperties.AXIS, axis) : s;
    }

    private static int kind(BlockState s) {
        return KIND.computeIfAbsent(s.getBlock(), b -> classify(b, s));
    }

    private static int classify(Block b, BlockState s) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(b);
        String path = id == null ? "" : id.getPath();
        int k = 0;
        // The axis keeps out stems that are no trunk, such as the mushroom stem.
        if (s.hasProperty(BlockStateProperties.AXIS) && (path.endsWith("_log") || path.endsWith("_wood")
                || path.endsWith("_stem") || path.endsWith("_hyphae"))) k |= LOG;
        if (b instanceof LeavesBlock || path.endsWith("_leaves")) k |= LEAF;
        if (path.equals("vine") || path.endsWith("_vine") || path.endsWith("_vines")) k |= VINE;
        return k;
    }
}
