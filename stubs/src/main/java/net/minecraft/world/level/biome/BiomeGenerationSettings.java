// Stand-in for Minecraft's BiomeGenerationSettings: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The features a biome places, one set per generation step. */
public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
}
