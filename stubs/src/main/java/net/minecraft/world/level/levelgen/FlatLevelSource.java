// Stand-in for Minecraft's FlatLevelSource: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** Terrain made of the settings' layers. */
public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) { this.settings = settings; }

    public FlatLevelGeneratorSettings settings() { return settings; }
}
