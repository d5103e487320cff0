// Stand-in for Minecraft's LevelRenderer: remembers which sections need a rebuild; a frame (the console's
// render) rebuilds them and runs the entity renderers near the player, counting what they emit: it draws nothing.
package net.minecraft.client.renderer;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    /** Full sky and block light: the stand-in has no light engine. */
    public static final int FULL_BRIGHT = 0xF000F0;
    /** Entities farther than this from the camera are not rendered. */
    private static final double ENTITY_RANGE = 64;
    /** Sections marked for a rebuild (SectionPos keys); allDirty asks for every loaded one. */
    public final LongSet dirtySections = new LongOpenHashSet();
    public boolean allDirty;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new LinkedHashMap<>();

    /**
     * The level and position are ignored, so every block gets full light here, unlike Minecraft,
     * which reads the sky and block light stored at that position.
     */
    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) { return FULL_BRIGHT; }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /**
     * This only raises a flag that the next render reads and clears, marking every loaded section
     * with a non-air block; unlike Minecraft's allChanged, nothing is rebuilt here.
     */
    public void allChanged() { allDirty = true; }

    /** One frame: the dirty sections of loaded chunks rebuilt, the mods' custom geometry, then the entities near
     *  the camera; prints the counts of each section (sections of block models only summed up in one line) and entity. */
    public void render(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            System.out.println("render: not in a world");
            return;
        }
        LongArrayList todo = new LongArrayList();
        for (LevelChunk c : level.loadedChunks())
            for (int i = 0; i < ChunkAccess.SECTION_COUNT; i++) {
                long key = SectionPos.asLong(c.getPos().x(), ChunkAccess.MIN_SECTION_Y + i, c.getPos().z());
                if (allDirty ? !c.getSection(i).hasOnlyAir() : dirtySections.contains(key)) todo.add(key);
            }
        dirtySections.clear();
        allDirty = false;
        Map<ChunkSectionLayer, Integer> quads = new EnumMap<>(ChunkSectionLayer.class), vertices = new EnumMap<>(ChunkSectionLayer.class);
        int plain = 0, plainQuads = 0;
        for (long key : todo) {
            SectionCompiler.Results r = SectionCompiler.compile(level, key);
            r.modelQuads.forEach((l, n) -> quads.merge(l, n, Integer::sum));
            r.added.forEach((l, c) -> vertices.merge(l, c.vertices, Integer::sum));
            if (r.added.isEmpty() && r.noQuads.isEmpty() && r.reshaped.isEmpty() && r.tints.count == 0 && !r.modelQuads.containsKey(ChunkSectionLayer.CUTOUT)) {
                plain++;
                plainQuads += r.modelQuads.getOrDefault(ChunkSectionLayer.SOLID, 0);
                continue;
            }
            StringBuilder line = new StringBuilder(String.format("  section %d %d %d: models %s quads", SectionPos.x(key), SectionPos.y(key),
                    SectionPos.z(key), r.modelQuads));
            if (!r.noQuads.isEmpty()) line.append(", none from ").append(r.noQuads);
            if (!r.reshaped.isEmpty()) line.append(", reshaped in place ").append(r.reshaped);
            if (r.tints.count > 0) line.append(", tints ").append(r.tints);
            r.added.forEach((l, c) -> line.append("; added ").append(l).append(' ').append(c.vertices).append(" vertices (").append(c.colors).append(')'));
            System.out.println(line);
        }
        if (plain > 0) System.out.println("  " + plain + " section(s) of block models only: SOLID " + plainQuads + " quads");
        System.out.println("render: " + todo.size() + " section(s) rebuilt; block models " + quads + " quads; added geometry " + vertices + " vertices");
        LevelRenderState frame = new LevelRenderState();
        frame.cameraRenderState.pos = mc.gameRenderer.getMainCamera().position();
        Map<String, CountingVertexConsumer> custom = new LinkedHashMap<>();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(frame, new PoseStack(), counting(custom)));
        if (!custom.isEmpty()) System.out.println("  custom geometry:" + counts(custom));
        renderEntities(mc, frame.cameraRenderState);
    }

    /** A collector that runs each submitted geometry at once into a counting consumer per render type. */
    private static SubmitNodeCollector counting(Map<String, CountingVertexConsumer> into) {
        return (pose, type, geometry) -> geometry.render(pose.last(), into.computeIfAbsent(type.name(), n -> new CountingVertexConsumer()));
    }

    private static String counts(Map<String, CountingVertexConsumer> submitted) {
        StringBuilder s = new StringBuilder();
        submitted.forEach((type, c) -> s.append(' ').append(type).append(' ').append(c.vertices).append(" vertices"));
        return submitted.isEmpty() ? " nothing submitted" : s.toString();
    }

    /** Runs the renderer of each entity near the camera, the geometry it submits counted per render type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(Minecraft mc, CameraRenderState camera) {
        // Entities are taken from the single-player server's overworld, not from the client level
        // as in Minecraft, so with no integrated server no entity is rendered.
        if (mc.getSingleplayerServer() == null) return;
        Vec3 cam = camera.pos;
        for (Entity e : mc.getSingleplayerServer().overworld().getAllEntities()) {
            double dx = e.getX() - cam.x, dy = e.getY() - cam.y, dz = e.getZ() - cam.z;
            if (dx * dx + dy * dy + dz * dz > ENTITY_RANGE * ENTITY_RANGE) continue;
            EntityRendererProvider<?> provider = Main.ENTITY_RENDERERS.get(e.getType());
            if (provider == null) continue;
            EntityRenderer renderer = entityRenderers.computeIfAbsent(e.getType(), t -> provider.create(new EntityRendererProvider.Context()));
            EntityRenderState state = renderer.createRenderState();
            // The partial tick is fixed at 0, where Minecraft passes the fraction of a tick the
            // frame falls at.
            renderer.extractRenderState(e, state, 0f);
            PoseStack pose = new PoseStack();
            pose.translate(dx, dy, dz);
            Map<String, CountingVertexConsumer> submitted = new LinkedHashMap<>();
            renderer.submit(state, pose, counting(submitted), camera);
            System.out.printf("  entity %s at %.2f %.2f %.2f:%s%n", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ(),
                    counts(submitted));
        }
    }
}
