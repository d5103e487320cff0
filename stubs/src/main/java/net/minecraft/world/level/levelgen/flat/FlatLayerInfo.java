// Stand-in for Minecraft's FlatLayerInfo: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

/** height blocks of one kind, stacked from the bottom in list order. */
public record FlatLayerInfo(int height, Block block) {
}
