// Stand-in for Blaze3D's GlRenderPipeline: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public record GlRenderPipeline(RenderPipeline info, GlProgram program) {
}
