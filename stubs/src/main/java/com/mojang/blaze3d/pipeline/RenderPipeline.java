// Stand-in for Blaze3D's RenderPipeline: a named token; the stand-in draws nothing.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
