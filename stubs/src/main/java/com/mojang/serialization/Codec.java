// Stand-in for datafixerupper's Codec: only what the mod and the stand-in host call, real encoding and decoding over any DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Boolean> BOOL = primitive(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<String> STRING = primitive(DynamicOps::getStringValue, DynamicOps::createString);
    Codec<LongStream> LONG_STREAM = primitive(DynamicOps::getLongStream, DynamicOps::createLongList);
    Codec<IntStream> INT_STREAM = primitive(DynamicOps::getIntStream, DynamicOps::createIntList);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    /** Decoded lists are unmodifiable; one bad element fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    DataResult<List<A>> out = DataResult.success(new ArrayList<>());
                    // The first failing element ends the decode with its error alone, whereas
                    // DFU's list codec keeps going and carries the successfully decoded elements
                    // as a partial result.
                    for (T e : (Iterable<T>) stream::iterator) out = out.flatMap(l -> element.parse(ops, e).map(a -> { l.add(a); return l; }));
                    return out.map(l -> Pair.of(Collections.unmodifiableList(l), ops.empty()));
                });
            }
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                DataResult<List<T>> out = DataResult.success(new ArrayList<>());
                for (A a : input) out = out.flatMap(l -> element.encodeStart(ops, a).map(v -> { l.add(v); return l; }));
                // The prefix is ignored and a fresh list is returned, whereas DFU's list codec
                // builds its list into the given prefix.
                return out.map(l -> ops.createList(l.stream()));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return base.encode(from.apply(input), ops, prefix);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> value = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.get(input, name).flatMap(v -> value.parse(ops, v));
            }
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return value.encodeStart(ops, input).flatMap(v -> ops.mergeToMap(prefix, ops.createString(name), v));
            }
        };
    }

    /** Encodes with the primary; decodes with the primary, else with the alternative. */
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> first = primary.decode(ops, input);
                if (first.isSuccess()) return first;
                DataResult<Pair<A, T>> second = alternative.decode(ops, input).map(p -> Pair.of(p.getFirst(), p.getSecond()));
                return second.isSuccess() ? second : DataResult.error(() -> first.error().get().message() + "; " + second.error().get().message());
            }
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return primary.encode(input, ops, prefix);
            }
        };
    }

    private static <A extends Number> Codec<A> number(Function<Number, A> convert) {
        return primitive((ops, input) -> ops.getNumberValue(input).map(convert), DynamicOps::createNumeric);
    }

    /** A value read and written whole by the ops (the ops' own type erased to Object here). */
    @SuppressWarnings("unchecked")
    private static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, Object, DataResult<A>> read,
                                          BiFunction<DynamicOps<Object>, A, Object> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) ops, input).map(a -> Pair.of(a, ops.empty()));
            }
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored and the written value is returned as is, whereas DFU's
                // primitive codecs merge it through mergeToPrimitive, which fails when the prefix
                // is not ops.empty().
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }
        };
    }
}
