package net.jaltator.wood.mixin.client;

/**
 * Before each draw, declares in the pass's sampler map every sampler the pipeline's program declares
 * but the pass doesn't yet carry, so the sampler validation does not fail.
 */
@org.spongepowered.asm.mixin.Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class GlRenderPassMixin {
@org.spongepowered.asm.mixin.Shadow protected com.mojang.blaze3d.opengl.GlRenderPipeline pipeline;
/**
 * Used as a raw map. Entries put here are the pass's declared samplers.
 */
@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final protected java.util.HashMap samplers;
@org.spongepowered.asm.mixin.injection.Inject(method = "drawIndexed",
        at = @org.spongepowered.asm.mixin.injection.At("HEAD"))
private void tactilewood$onDrawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
// Both draw entry points run the same check at HEAD, before the pass validates its samplers.
tactilewood$ensureDeclaredSamplers();
}
@org.spongepowered.asm.mixin.injection.Inject(method = "draw",
        at = @org.spongepowered.asm.mixin.injection.At("HEAD"))
private void tactilewood$onDraw(int firstVertex, int vertexCount, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
tactilewood$ensureDeclaredSamplers();
}

/**
 * Declare every missing sampler of the program in this pass's sampler map, backed by an already bound
 * view. Does nothing when the pass has no bound samplers.
 */
@org.spongepowered.asm.mixin.Unique
private void tactilewood$ensureDeclaredSamplers() {
    com.mojang.blaze3d.opengl.GlRenderPipeline p = pipeline;
    if (p == null) return;
    com.mojang.blaze3d.opengl.GlProgram program = p.program();
    // An empty map has no bound view to reuse, so nothing is declared.
    if (program == null || samplers.isEmpty()) return;

    // A live view of samplers, so a name put during this loop counts as declared for later
    // entries.
    java.util.Set<String> alreadyDeclared = samplers.keySet();
    for (java.util.Map.Entry<String, com.mojang.blaze3d.opengl.Uniform> e : program.getUniforms().entrySet()) {
        if (!(e.getValue() instanceof com.mojang.blaze3d.opengl.Uniform.Sampler)) continue; // not a sampler
        String name = e.getKey();
        if (alreadyDeclared.contains(name)) continue; // already declared -> nothing to do
        // Every missing sampler is backed by the first view in HashMap iteration order. The loop
        // iterates the program's uniforms, not samplers, so this put is allowed.
        samplers.put(name, samplers.values().iterator().next()); // declare it (any bound view suffices)
    }
}
}
