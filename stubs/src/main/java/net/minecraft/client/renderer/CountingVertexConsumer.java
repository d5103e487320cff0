// Stand-in for a section or frame buffer: a vertex consumer that draws nothing and counts the vertices it
// takes, with their colours.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class CountingVertexConsumer implements VertexConsumer {
    public int vertices;
    public final Colors colors = new Colors();

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        colors.add(a << 24 | r << 16 | g << 8 | b);
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setLight(int packedLight) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** Colours seen: how many, how many distinct, and their mean. */
    public static final class Colors {
        private final Set<Integer> distinct = new HashSet<>();
        private long r, g, b;
        public int count;

        public void add(int argb) {
            count++;
            distinct.add(argb & 0xFFFFFF);
            r += argb >> 16 & 255;
            g += argb >> 8 & 255;
            b += argb & 255;
        }

        public int distinct() { return distinct.size(); }

        /** The mean colour, 0xRRGGBB. */
        public int mean() { return count == 0 ? 0 : (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count); }

        @Override public String toString() { return String.format("mean #%06x, %d distinct", mean(), distinct()); }
    }
}
