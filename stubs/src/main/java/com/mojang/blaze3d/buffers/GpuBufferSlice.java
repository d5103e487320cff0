// Stand-in for Blaze3D's GpuBufferSlice: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.buffers;

public final class GpuBufferSlice {
}
