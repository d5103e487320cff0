// Stand-in for Minecraft's ChunkSectionLayer: the section layers the mod names.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT
}
