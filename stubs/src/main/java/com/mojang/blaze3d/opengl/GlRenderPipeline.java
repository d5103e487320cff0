// Stand-in for Blaze3D's GlRenderPipeline: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.opengl;

public record GlRenderPipeline(GlProgram program) {
}
