// Stand-in for Minecraft's EntityDataSerializer: only what the mod calls, plain host behaviour.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How a synced entity value travels to clients. */
public record EntityDataSerializer<T>(StreamCodec<ByteBuf, T> codec) {
}
