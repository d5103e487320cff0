// Stand-in for Minecraft's ByteBufCodecs: only what the mod calls, plain host behaviour.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /** 7 bits a byte, low group first, high bit set while more follow. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override public Integer decode(ByteBuf buf) { return (int) readVar(buf, 5); }
        @Override public void encode(ByteBuf buf, Integer v) { writeVar(buf, v & 0xFFFFFFFFL); }
    };
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override public Long decode(ByteBuf buf) { return readVar(buf, 10); }
        @Override public void encode(ByteBuf buf, Long v) { writeVar(buf, v); }
    };
    /** A VarInt byte length, then the UTF-8 bytes. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        // No length limit is checked here, while vanilla caps this codec at 32767 characters and
        // throws past it.
        @Override public String decode(ByteBuf buf) {
            int n = VAR_INT.decode(buf);
            String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
            buf.skipBytes(n);
            return s;
        }
        @Override public void encode(ByteBuf buf, String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buf, b.length);
            buf.writeBytes(b);
        }
    };

    /** A VarInt count, then each element. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> new StreamCodec<>() {
            @Override public List<V> decode(B buf) {
                int n = VAR_INT.decode(buf);
                List<V> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(element.decode(buf));
                return out;
            }
            @Override public void encode(B buf, List<V> list) {
                VAR_INT.encode(buf, list.size());
                for (V v : list) element.encode(buf, v);
            }
        };
    }

    private static void writeVar(ByteBuf buf, long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }

    private static long readVar(ByteBuf buf, int maxBytes) {
        long v = 0;
        for (int i = 0; ; i++) {
            if (i >= maxBytes) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << (i * 7);
            if ((b & 0x80) == 0) return v;
        }
    }
}
