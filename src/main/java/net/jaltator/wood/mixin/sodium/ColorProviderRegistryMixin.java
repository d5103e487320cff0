/*
 * Runs once for each registry instance, after Sodium has filled its block-to-provider map. It
 * walks every registered block, and each block whose default state counts as a leaf and already
 * has a provider gets that entry replaced by a wrapper around it. It then logs how many entries
 * were replaced. Leaf blocks without a provider are skipped, so only blocks that already had one
 * change.
 */
package net.jaltator.wood.mixin.sodium;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceMap;

import net.caffeinemc.mods.sodium.client.model.color.ColorProvider;
import net.caffeinemc.mods.sodium.client.model.color.ColorProviderRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.sodium.WoodLeafColorProvider;
import net.jaltator.wood.tree.TreeBlocks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of {@code ColorProviderRegistry.<init>}, wraps the colour provider of every leaf block
 * in a {@link WoodLeafColorProvider} that delegates to the original one.
 */
@Mixin(ColorProviderRegistry.class)
public abstract class ColorProviderRegistryMixin {

    /**
     * This is Sodium's own map, shadowed so that wrapped providers are written back in place. The
     * field is final but its contents can change.
     */
    @Shadow
    @Final
    private Reference2ReferenceMap<Block, ColorProvider<BlockState>> blocks;

    /**
     * Injecting at RETURN means the map is fully populated before any entry is read.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void tactilewood$wrapLeafProviders(CallbackInfo ci) {
        int wrapped = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            // Only the default state is tested, so a block is classed by that state alone.
            if (!TreeBlocks.isLeaf(block.defaultBlockState())) continue;
            ColorProvider<BlockState> delegate = blocks.get(block);
            if (delegate == null) continue; // no colour provider to wrap
            // The registry is iterated, not the map, so overwriting an existing key here does not
            // disturb the loop.
            blocks.put(block, new WoodLeafColorProvider(delegate));
            wrapped++;
        }
        TactileWood.LOGGER.info("Tactile: Wood — {} leaf blocks switch to the PER-VERTEX colour provider (Sodium).", wrapped);
    }
}
