// Stand-in for Minecraft's BlockColors: each block's list of tint sources (layer = tint index); the
// vanilla leaves start with one plain foliage green.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public BlockColors() {
        register(List.of(state -> 0xFF48B518), Blocks.OAK_LEAVES, Blocks.BIRCH_LEAVES, Blocks.SPRUCE_LEAVES, Blocks.DARK_OAK_LEAVES);
    }

    /** Sets (replaces) the blocks' tint sources. */
    public void register(List<BlockTintSource> tintSources, Block... blocks) {
        for (Block b : blocks) sources.put(b, List.copyOf(tintSources));
    }

    public List<BlockTintSource> getTintSources(BlockState state) { return sources.getOrDefault(state.getBlock(), List.of()); }

    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> l = getTintSources(state);
        return index >= 0 && index < l.size() ? l.get(index) : null;
    }
}
