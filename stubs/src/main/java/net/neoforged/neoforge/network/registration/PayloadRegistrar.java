// Stand-in for NeoForge's PayloadRegistrar: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** The payloads known to the game, by type, each with its codec and the handler on the receiving side. */
public final class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, ToClient<?>> TO_CLIENT = new HashMap<>();

    private record ToClient<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                           IPayloadHandler<T> handler) {
        void deliver(CustomPacketPayload payload, IPayloadContext context) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            @SuppressWarnings("unchecked") T sent = (T) payload;
            codec.encode(buf, sent);
            handler.handle(codec.decode(buf), context);
        }
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type, new ToClient<>(codec, handler));
        return this;
    }

    /** The host's wire to its client: the payload (printed) goes through its codec, then to the handler. */
    public static void sendToClient(CustomPacketPayload payload, IPayloadContext context) {
        ToClient<?> to = TO_CLIENT.get(payload.type());
        if (to == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        System.out.println("[packet] " + payload);
        to.deliver(payload, context);
    }
}
