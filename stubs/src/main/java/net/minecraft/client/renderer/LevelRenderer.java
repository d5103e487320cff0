// Stand-in for Minecraft's LevelRenderer: remembers which sections need a rebuild; it draws nothing.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class LevelRenderer {
    /** Full sky and block light: the stand-in has no light engine. */
    public static final int FULL_BRIGHT = 0xF000F0;
    /** Sections marked for a rebuild (SectionPos keys); allDirty asks for every loaded one. */
    public final LongSet dirtySections = new LongOpenHashSet();
    public boolean allDirty;

    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) { return FULL_BRIGHT; }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    public void allChanged() { allDirty = true; }
}
