// Stand-in for Minecraft's FlatLevelSource: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** Terrain made of the settings' layers, stacked from y 60 up (so dirt 60-62 and grass 63 end at 63). */
public class FlatLevelSource extends ChunkGenerator {
    public static final int BOTTOM = 60;

    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) { this.settings = settings; }

    public FlatLevelGeneratorSettings settings() { return settings; }

    @Override
    public void buildSurface(ChunkAccess chunk) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int y = BOTTOM;
        for (FlatLayerInfo layer : settings.getLayersInfo())
            for (int n = 0; n < layer.height(); n++, y++)
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++) chunk.setBlockState(p.set(x, y, z), layer.block().defaultBlockState());
    }
}
