// Stand-in for Minecraft's BakedQuad: four corners, their packed UVs, a face and the material.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3fc;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

/**
 * Holds a quad's four corners and their packed UVs as separate components; position and packedUV
 * pick one by index 0 to 3 and throw for any other index.
 */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
                        Direction direction, MaterialInfo materialInfo, BakedNormals bakedNormals, BakedColors bakedColors) {

    public Vector3fc position(int corner) {
        return switch (corner) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    public long packedUV(int corner) {
        return switch (corner) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
                               int tintIndex, boolean shade, int lightEmission, boolean ambientOcclusion) {}
}
