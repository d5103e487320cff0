// Stand-in for Minecraft's ProjectionMatrixBuffer: the stand-in has no GPU buffer to fill.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class ProjectionMatrixBuffer implements AutoCloseable {
    public ProjectionMatrixBuffer(String label) {}

    public GpuBufferSlice getBuffer(Projection projection) { return null; }

    @Override public void close() {}
}
