// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what the mod calls, plain host behaviour.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/** The buffer payloads are written to; here a plain view of the netty buffer it wraps. */
public class RegistryFriendlyByteBuf extends WrappedByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
