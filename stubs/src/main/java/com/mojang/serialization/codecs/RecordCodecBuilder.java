// Stand-in for datafixerupper's RecordCodecBuilder: only what the mod calls (groups of up to 5 fields), real encoding and decoding.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record O: its map codec and its getter. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends MapCodec<O>> builder) { return mapCodec(builder).codec(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends MapCodec<O>> builder) { return builder.apply(new Instance<>()); }

    public static final class Instance<O> {
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) { return new P2<>(f1, f2); }
        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                    RecordCodecBuilder<O, F3> f3) { return new P3<>(f1, f2, f3); }
        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) { return new P4<>(f1, f2, f3, f4); }
        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) { return new P5<>(f1, f2, f3, f4, f5); }
    }

    public interface Function3<A, B, C, R> { R apply(A a, B b, C c); }
    public interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    public interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    @SuppressWarnings("unchecked")
    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        /**
         * The instance i goes unused here, as it does in P3 to P5, whereas DFU's apply combines
         * the fields through that instance as an applicative.
         */
        public MapCodec<O> apply(Instance<O> i, BiFunction<F1, F2, O> f) { return record(v -> f.apply((F1) v[0], (F2) v[1]), f1, f2); }
    }

    @SuppressWarnings("unchecked")
    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
        public MapCodec<O> apply(Instance<O> i, Function3<F1, F2, F3, O> f) {
            return record(v -> f.apply((F1) v[0], (F2) v[1], (F3) v[2]), f1, f2, f3);
        }
    }

    @SuppressWarnings("unchecked")
    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                        RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
        public MapCodec<O> apply(Instance<O> i, Function4<F1, F2, F3, F4, O> f) {
            return record(v -> f.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]), f1, f2, f3, f4);
        }
    }

    @SuppressWarnings("unchecked")
    public record P5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                                            RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
        public MapCodec<O> apply(Instance<O> i, Function5<F1, F2, F3, F4, F5, O> f) {
            return record(v -> f.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]), f1, f2, f3, f4, f5);
        }
    }

    // Decodes every field (the first error fails the record) then builds; encodes the fields in order into one map.
    @SafeVarargs
    private static <O> MapCodec<O> record(Function<Object[], O> constructor, RecordCodecBuilder<O, ?>... fields) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, T input) {
                DataResult<Object[]> values = DataResult.success(new Object[fields.length]);
                for (int k = 0; k < fields.length; k++) {
                    int n = k;
                    values = values.flatMap(v -> fields[n].codec.decode(ops, input).map(x -> { v[n] = x; return v; }));
                }
                return values.map(constructor);
            }
            @Override
            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                DataResult<T> out = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields) out = out.flatMap(p -> field.encodeField(input, ops, p));
                return out;
            }
        };
    }

    private <T> DataResult<T> encodeField(O input, DynamicOps<T> ops, T prefix) { return codec.encode(getter.apply(input), ops, prefix); }
}
