// Stand-in for Blaze3D's Uniform: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.opengl;

public interface Uniform {
    record Sampler() implements Uniform {}
}
