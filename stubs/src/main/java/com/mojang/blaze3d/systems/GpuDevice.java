// Stand-in for Blaze3D's GpuDevice: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();

    GpuBuffer createBuffer(Supplier<String> label, int usage, long size);
}
