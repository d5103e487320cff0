/*
 * Registers the fall payload when NeoForge fires its payload event, binding it to its codec. Each
 * received payload is handed to the client fall animation.
 */
package net.jaltator.wood.net;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Networking registry — the only payload is server -> client "fall now". */
@EventBusSubscriber(modid = "tactilewood")
public final class WoodNetwork {
    private WoodNetwork() {}

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must report registrar version 1. enqueueWork moves the animation start off
        // the network thread onto the main client thread.
        event.registrar("1").playToClient(
                FallPayload.TYPE, FallPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        net.jaltator.wood.client.WoodFallAnim.start(payload.cut(), payload.dir(), payload.ticks())));
    }
}
