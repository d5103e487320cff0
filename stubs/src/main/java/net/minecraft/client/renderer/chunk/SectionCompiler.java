// Stand-in for Minecraft's SectionCompiler: rebuilds one section without drawing, counting what its blocks'
// baked models and the renderers added through AddSectionGeometryEvent emit, per layer.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.CountingVertexConsumer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SectionCompiler {
    private SectionCompiler() {}

    /** A rebuild's counts: the models' quads per layer (faces against an occluding block culled), the blocks
     *  whose model gave no quad at all or other quads than its place-free parts, the tints of the tinted quads,
     *  and the added renderers' vertices. */
    public static final class Results {
        public final Map<ChunkSectionLayer, Integer> modelQuads = new EnumMap<>(ChunkSectionLayer.class);
        public final Map<String, Integer> noQuads = new TreeMap<>();
        /** Blocks whose model gave other quads at their place than without a place. */
        public final Map<String, Integer> reshaped = new TreeMap<>();
        public final CountingVertexConsumer.Colors tints = new CountingVertexConsumer.Colors();
        public final Map<ChunkSectionLayer, CountingVertexConsumer> added = new EnumMap<>(ChunkSectionLayer.class);
    }

    public static Results compile(ClientLevel level, long section) {
        Results r = new Results();
        BlockPos origin = new BlockPos(SectionPos.x(section) << 4, SectionPos.y(section) << 4, SectionPos.z(section) << 4);
        Minecraft mc = Minecraft.getInstance();
        BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fresh view of the level for each rebuild, as the host's section region is.
        BlockAndTintGetter region = level::getBlockState;
        for (int i = 0; i < 4096; i++) {
            BlockPos pos = origin.offset(i & 15, i >> 8, (i >> 4) & 15);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            parts.clear();
            models.get(state).collectParts(level, pos, state, RandomSource.create(pos.asLong()), parts);
            int quads = 0;
            for (BlockStateModelPart part : parts)
                for (Direction face : FACES) {
                    List<BakedQuad> list = part.getQuads(face);
                    quads += list.size();
                    if (face != null && level.getBlockState(pos.relative(face)).canOcclude()) continue;
                    for (BakedQuad q : list) {
                        r.modelQuads.merge(q.materialInfo().layer(), 1, Integer::sum);
                        BlockTintSource tint = q.materialInfo().tintIndex() < 0 ? null
                                : mc.getBlockColors().getTintSource(state, q.materialInfo().tintIndex());
                        if (tint != null) r.tints.add(tint.colorInWorld(state, region, pos));
                    }
                }
            String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            if (quads == 0) r.noQuads.merge(block, 1, Integer::sum);
            else if (!quads(parts).equals(quads(plain(models.get(state), pos)))) r.reshaped.merge(block, 1, Integer::sum);
        }
        AddSectionGeometryEvent event = NeoForge.EVENT_BUS.post(new AddSectionGeometryEvent(origin));
        AddSectionGeometryEvent.SectionRenderingContext context = new AddSectionGeometryEvent.SectionRenderingContext(level,
                layer -> r.added.computeIfAbsent(layer, l -> new CountingVertexConsumer()));
        for (AddSectionGeometryEvent.AdditionalSectionRenderer renderer : event.getAdditionalRenderers()) renderer.render(context);
        return r;
    }

    private static List<BlockStateModelPart> plain(BlockStateModel model, BlockPos pos) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(pos.asLong()), parts);
        return parts;
    }

    private static List<BakedQuad> quads(List<BlockStateModelPart> parts) {
        List<BakedQuad> all = new ArrayList<>();
        for (BlockStateModelPart part : parts) for (Direction face : FACES) all.addAll(part.getQuads(face));
        return all;
    }

    /** The six faces, then the unculled quads. */
    private static final Direction[] FACES = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null};
}
