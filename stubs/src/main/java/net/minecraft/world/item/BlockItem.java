// Stand-in for Minecraft's BlockItem: the item of a block, which places it.
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(64, 0, Set.of());
        this.block = block;
    }

    public Block getBlock() { return block; }
}
