// Stand-in for Minecraft's baked block models: every block state is a plain box (a cube, mostly) of its block's texture.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

/**
 * Every block state is a generated box with the whole sprite on each face; Minecraft bakes each
 * state from its blockstate and model JSON files, with their own shapes, per-face textures and
 * rotations.
 */
public record CubeModel(Material.Baked particle, Map<Direction, List<BakedQuad>> faces)
        implements BlockStateModel, BlockStateModelPart {

    /** A box from (x0, y0, z0) to (x1, y1, z1) in block units, one quad a face, in the layer given. */
    public static CubeModel box(TextureAtlasSprite sprite, ChunkSectionLayer layer, int tintIndex,
                                float x0, float y0, float z0, float x1, float y1, float z1) {
        BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(sprite, layer, null, tintIndex, true, 0, true);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            Vector3f[] c = new Vector3f[4];
            for (int i = 0; i < 4; i++) {
                // Corners walk the face: (0,0), (0,1), (1,1), (1,0) in the two axes across the normal.
                boolean a = i == 2 || i == 3, b = i == 1 || i == 2;
                boolean n = d.getStepX() + d.getStepY() + d.getStepZ() > 0;
                c[i] = switch (d.getAxis()) {
                    case X -> new Vector3f(n ? x1 : x0, b ? y1 : y0, a ? z1 : z0);
                    case Y -> new Vector3f(a ? x1 : x0, n ? y1 : y0, b ? z1 : z0);
                    case Z -> new Vector3f(a ? x1 : x0, b ? y1 : y0, n ? z1 : z0);
                };
            }
            faces.put(d, List.of(new BakedQuad(c[0], c[1], c[2], c[3],
                    UVPair.pack(0, 0), UVPair.pack(0, 1), UVPair.pack(1, 1), UVPair.pack(1, 0),
                    d, info, BakedNormals.UNSPECIFIED, BakedColors.DEFAULT)));
        }
        return new CubeModel(new Material.Baked(sprite), faces);
    }

    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { parts.add(this); }

    @Override public Material.Baked particleMaterial() { return particle; }

    @Override public int materialFlags() { return 0; }

    @Override public List<BakedQuad> getQuads(Direction direction) {
        return direction == null ? List.of() : faces.get(direction);
    }

    @Override public boolean useAmbientOcclusion() { return true; }

}
