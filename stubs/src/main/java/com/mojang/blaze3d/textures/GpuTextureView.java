// Stand-in for Blaze3D's GpuTextureView: only what the mod names; the stand-in draws nothing.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
}
