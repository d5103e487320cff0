// Stand-in for Blaze3D's GpuSampler: a sampler setting; the stand-in draws nothing.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
