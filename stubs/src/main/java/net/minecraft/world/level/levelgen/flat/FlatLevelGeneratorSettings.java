// Stand-in for Minecraft's FlatLevelGeneratorSettings: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** A flat world's biome and layers; structures and lakes are not made by the stand-in. */
public class FlatLevelGeneratorSettings {
    private final Holder<Biome> biome;
    private final List<FlatLayerInfo> layers;

    public FlatLevelGeneratorSettings(Optional<?> structureOverrides, Holder<Biome> biome, List<?> lakes) {
        this(biome, List.of());
    }

    private FlatLevelGeneratorSettings(Holder<Biome> biome, List<FlatLayerInfo> layers) {
        this.biome = biome;
        this.layers = List.copyOf(layers);
    }

    public FlatLevelGeneratorSettings withBiomeAndLayers(List<FlatLayerInfo> layers, Optional<?> structureOverrides, Holder<Biome> biome) {
        return new FlatLevelGeneratorSettings(biome, layers);
    }

    public Holder<Biome> getBiome() { return biome; }
    public List<FlatLayerInfo> getLayersInfo() { return layers; }
}
