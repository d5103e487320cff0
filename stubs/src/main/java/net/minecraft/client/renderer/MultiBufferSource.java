// Stand-in for Minecraft's MultiBufferSource: vertex consumers by render type; the stand-in draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Each render type gets one consumer that discards vertices here; Minecraft's BufferSource
     * buffers them and draws on endBatch.
     */
    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(); }

    /** Hands out consumers that drop what they are given. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DROP = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setLight(int packedLight) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };

        @Override public VertexConsumer getBuffer(RenderType type) { return DROP; }

        public void endBatch() {}
    }
}
