// Stand-in for Blaze3D's GpuTexture: only what the mod names; the stand-in draws nothing.
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
