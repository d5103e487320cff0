package net.jaltator.wood.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.entity.FallingBranchEntity;

/**
 * Renders a falling branch as custom cylindrical geometry textured with its log's
 * sprites, tipping over as it falls.<br><br>
 *
 * The tilt is driven from the entity's tick count.
 */
public class FallingBranchRenderer extends EntityRenderer<FallingBranchEntity, FallingBranchRenderer.State> {

    public FallingBranchRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    public static class State extends EntityRenderState {
        /**
         * Defaults apply until extractRenderState fills the state.
         */
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        float half = 0.5f;
        float rad = 0.16f;
        float yaw;
        float tilt;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FallingBranchEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Only the block's default state is used, so the model and sprites come from that state
        // and not from any placed variant.
        state.log = entity.getLog().defaultBlockState();
        state.half = entity.getHalf();
        state.rad = entity.getRad();
        state.yaw = entity.getBranchYaw();
        // Tips 6° per tick until it lies flat at 90°.
        state.tilt = Math.min(90f, (entity.tickCount + partialTicks) * 6f);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        TextureAtlasSprite bark = bark(state.log);
        // end falls back to bark, so it is null only when bark is null.
        TextureAtlasSprite end = end(state.log, bark);
        if (bark == null) {               // could not resolve a material — skip the branch mesh
            // The base submit still runs on this path, as it does below.
            super.submit(state, poseStack, collector, camera);
            return;
        }
        poseStack.pushPose();
        // Turn to the branch's heading, then tilt it about the Z axis.
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(state.tilt));
        // The lambda reads state fields when the geometry is emitted.
        collector.submitCustomGeometry(poseStack, RenderTypes.solidMovingBlock(),
                (pose, vc) -> WoodMesh.emitBranch(pose, vc, bark, end, state.lightCoords,
                        state.half, state.rad));
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    private static TextureAtlasSprite bark(BlockState state) {
        try {
            // Any runtime failure while resolving the model yields null, which skips the mesh.
            return Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(state).sprite();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The cut end's sprite, read from the first UP face of the model.
     *  Falls back to the given sprite. */
    private static TextureAtlasSprite end(BlockState state, TextureAtlasSprite fallback) {
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager()
                    .getBlockStateModelSet().get(state);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed picks the same part set every frame for models with random variants.
            model.collectParts(RandomSource.create(42L), parts);
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> up = part.getQuads(Direction.UP);
                // The first part that has UP quads wins.
                if (!up.isEmpty()) return up.get(0).materialInfo().sprite();
            }
        } catch (RuntimeException ignored) {
            // keep the fallback sprite
        }
        return fallback;
    }
}
