// Stand-in for datafixerupper's MapCodec: only what the mod and the stand-in host call, real encoding and decoding over any DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;
import java.util.function.Supplier;

/** Reads its fields out of a map value and writes them into one. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    /** Returns prefix (a map, or ops.empty()) with this codec's fields added. */
    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    /** This map codec as a codec of a whole map value. */
    public Codec<A> codec() {
        MapCodec<A> map = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return map.decode(ops, input).map(a -> Pair.of(a, input));
            }
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return map.encode(input, ops, ops.empty().equals(prefix) ? ops.emptyMap() : prefix);
            }
        };
    }

    /** No fields: decodes to a fresh value, writes nothing. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) { return DataResult.success(value.get()); }
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
        };
    }
}
