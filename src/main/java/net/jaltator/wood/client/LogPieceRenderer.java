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
import net.jaltator.wood.entity.LogPieceEntity;

/**
 * Renders a log piece as half-log geometry textured with its log's sprites, tipping
 * over as it falls.
 */
public class LogPieceRenderer extends EntityRenderer<LogPieceEntity, LogPieceRenderer.State> {

    public LogPieceRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    public static class State extends EntityRenderState {
        /**
         * Default until extractRenderState fills the state.
         */
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        float yaw;         // the entity's heading (degrees)
        float tilt;        // drop angle (degrees)
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(LogPieceEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Only the default state is used for the model and sprites.
        state.log = entity.getLog().defaultBlockState();
        state.yaw = entity.getYRot();
        // Tips 9° per tick until it lies flat at 90°.
        state.tilt = Math.min(90f, (entity.tickCount + partialTicks) * 9f);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        TextureAtlasSprite bark = bark(state.log);
        TextureAtlasSprite end = end(state.log, bark);
        // The base submit still runs, as on the normal path.
        if (bark == null) {               // could not resolve a material — skip the piece mesh
            super.submit(state, poseStack, collector, camera);
            return;
        }
        poseStack.pushPose();
        applyPose(state, poseStack);
        collector.submitCustomGeometry(poseStack, RenderTypes.solidMovingBlock(),
                (pose, vc) -> WoodMesh.emitLogHalf(pose, vc, bark, end, state.lightCoords));
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    // Sinks from 0.5 to 0.25 as it tilts, then turns to its heading and tips about X.
    private static void applyPose(State state, PoseStack poseStack) {
        // Example: at a tilt of 45° the offset is 0.5 - 0.125 = 0.375, and at 90° it is 0.25. The
        // translation comes before the rotations, so the sink is straight down in world space.
        poseStack.translate(0.0, 0.5 - 0.25 * (state.tilt / 90.0F), 0.0);
        poseStack.mulPose(Axis.YP.rotationDegrees(state.yaw));
        // Tipping about X after the yaw makes the piece fall along its heading.
        poseStack.mulPose(Axis.XP.rotationDegrees(state.tilt));
    }

    private static TextureAtlasSprite bark(BlockState state) {
        try {
            // Any runtime failure yields null, which skips the mesh.
            return Minecraft.getInstance().getModelManager().getBlockStateModelSet().getParticleMaterial(state).sprite();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // The cut end's sprite, read from the first UP face of the model.
    // Falls back to the side sprite when there is none.
    private static TextureAtlasSprite end(BlockState state, TextureAtlasSprite side) {
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed keeps the chosen model variant stable between frames.
            model.collectParts(RandomSource.create(42L), parts);
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> up = part.getQuads(Direction.UP);
                if (!up.isEmpty()) return up.get(0).materialInfo().sprite();
            }
        } catch (RuntimeException ignored) {
            // keep the side sprite
        }
        return side;
    }
}
