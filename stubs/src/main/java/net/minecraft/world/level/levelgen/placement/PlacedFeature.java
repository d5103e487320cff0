// Stand-in for Minecraft's PlacedFeature: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature as a biome places it. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature) {
}
