// Stand-in for NeoForge's SubmitCustomGeometryEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Posted on the game bus each frame the level is drawn: mods submit their own geometry. */
public class SubmitCustomGeometryEvent extends Event {
    private final LevelRenderState levelRenderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector collector;

    public SubmitCustomGeometryEvent(LevelRenderState levelRenderState, PoseStack poseStack, SubmitNodeCollector collector) {
        this.levelRenderState = levelRenderState;
        this.poseStack = poseStack;
        this.collector = collector;
    }

    public LevelRenderState getLevelRenderState() { return levelRenderState; }

    public PoseStack getPoseStack() { return poseStack; }

    public SubmitNodeCollector getSubmitNodeCollector() { return collector; }
}
