/*
 * Holds the block register for the tactilewood namespace and its root block. The root breaks at
 * strength 1.0, uses wood sounds and has no occlusion. It never suffocates or blocks view and is
 * destroyed when pushed. Entries resolve only after the register is attached to the mod event bus.
 */
package net.jaltator.wood.registry;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.jaltator.wood.block.RootBlock;

public final class ModBlocks {
    private ModBlocks() {}

    /**
     * Every block here registers through this one register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("tactilewood");

    /** The root block of a tree. */
    public static final DeferredBlock<RootBlock> ROOT = BLOCKS.registerBlock(
            "root",
            RootBlock::new,
            p -> p.strength(1.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .noLootTable()           // no drops
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .pushReaction(PushReaction.DESTROY)); // destroyed when pushed
}
