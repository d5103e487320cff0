// Stand-in for NeoForge's AddSectionGeometryEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when a section is (re)built: listeners add renderers, run by the builder after. */
public class AddSectionGeometryEvent extends Event {
    private final BlockPos sectionOrigin;
    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();

    public AddSectionGeometryEvent(BlockPos sectionOrigin) { this.sectionOrigin = sectionOrigin; }

    public BlockPos getSectionOrigin() { return sectionOrigin; }

    public void addRenderer(AdditionalSectionRenderer renderer) { renderers.add(renderer); }

    /** For the section builder: the renderers added, in order. */
    public List<AdditionalSectionRenderer> getAdditionalRenderers() { return renderers; }

    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    /** The section's blocks and its buffers per layer. */
    public static class SectionRenderingContext {
        private final BlockAndTintGetter region;
        private final Function<ChunkSectionLayer, VertexConsumer> buffers;

        public SectionRenderingContext(BlockAndTintGetter region, Function<ChunkSectionLayer, VertexConsumer> buffers) {
            this.region = region;
            this.buffers = buffers;
        }

        public BlockAndTintGetter getRegion() { return region; }

        public VertexConsumer getOrCreateChunkBuffer(ChunkSectionLayer layer) { return buffers.apply(layer); }
    }
}
