// Stand-in for Minecraft's StreamCodec: only what the mod calls, plain host behaviour.
package net.minecraft.network.codec;

import java.util.function.Function;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buf);
    void encode(B buf, V value);

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return new StreamCodec<>() {
            @Override public O decode(B buf) { return to.apply(self.decode(buf)); }
            @Override public void encode(B buf, O value) { self.encode(buf, from.apply(value)); }
        };
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> op) { return op.apply(this); }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3, Fn3<T1, T2, T3, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) { return ctor.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf)); }
            @Override public void encode(B buf, C v) {
                c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v));
            }
        };
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            Fn4<T1, T2, T3, T4, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                return ctor.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf));
            }
            @Override public void encode(B buf, C v) {
                c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); c4.encode(buf, g4.apply(v));
            }
        };
    }

    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    interface Fn3<A, B, C, R> { R apply(A a, B b, C c); }
    interface Fn4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
}
