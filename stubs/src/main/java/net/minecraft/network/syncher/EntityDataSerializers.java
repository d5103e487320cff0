// Stand-in for Minecraft's EntityDataSerializers: only what the mod calls, plain host behaviour.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>(new StreamCodec<ByteBuf, Float>() {
        @Override public Float decode(ByteBuf buf) { return buf.readFloat(); }
        @Override public void encode(ByteBuf buf, Float v) { buf.writeFloat(v); }
    });
}
