// Stand-in for NeoForge's RenderFrameEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each rendered frame; Pre before it. */
public abstract class RenderFrameEvent extends Event {
    public static class Pre extends RenderFrameEvent {
    }
}
