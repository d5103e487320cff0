// Stand-in for Blaze3D's SamplerCache: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.systems;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, GpuSampler::new);
    }
}
