// Stand-in for Minecraft's SubmitNodeCollector: takes the geometry a frame submits.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Takes custom geometry as a callback that draws into a vertex consumer.
 */
public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
