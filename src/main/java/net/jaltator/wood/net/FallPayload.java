/*
 * Tells the client where a log was cut, a direction value and a duration in ticks. The codec
 * writes the three fields in declaration order, and the type id ties the payload to its registered
 * handler.
 */
package net.jaltator.wood.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> client: animate the fall for the cut log at {@code cut}, directed along {@code dir}, over {@code ticks} ticks. */
public record FallPayload(BlockPos cut, int dir, int ticks) implements CustomPacketPayload {
    /**
     * Identifier fall in the tactilewood namespace; registration and the wire both key the payload
     * by it.
     */
    public static final Type<FallPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("tactilewood", "fall"));

    /**
     * Writes the position, then dir, then ticks as var-ints, and decoding reads them back in that
     * order through the canonical constructor. Small values take one byte, while negatives still
     * round-trip but take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FallPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, FallPayload::cut,
                    ByteBufCodecs.VAR_INT, FallPayload::dir,
                    ByteBufCodecs.VAR_INT, FallPayload::ticks,
                    FallPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
