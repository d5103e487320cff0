// Stand-in for Blaze3D's GlProgram: only what the mod calls; the stand-in draws nothing.
package com.mojang.blaze3d.opengl;

import java.util.HashMap;
import java.util.Map;

public class GlProgram {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public Map<String, Uniform> getUniforms() { return uniforms; }
}
