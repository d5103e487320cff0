// Stand-in for datafixerupper's Codec: only what the mod and the stand-in host call, real encoding and decoding over any DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(b -> Pair.of(b, ops.empty()));
        }
        @Override
        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createBoolean(input));
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(s -> Pair.of(s, ops.empty()));
        }
        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }
    };

    Codec<LongStream> LONG_STREAM = new Codec<>() {
        @Override
        public <T> DataResult<Pair<LongStream, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getLongStream(input).map(s -> Pair.of(s, ops.empty()));
        }
        @Override
        public <T> DataResult<T> encode(LongStream input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createLongList(input));
        }
    };

    Codec<IntStream> INT_STREAM = new Codec<>() {
        @Override
        public <T> DataResult<Pair<IntStream, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input).map(s -> Pair.of(s, ops.empty()));
        }
        @Override
        public <T> DataResult<T> encode(IntStream input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createIntList(input));
        }
    };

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
                    for (T e : (Iterable<T>) stream::iterator) out = out.flatMap(l -> element.parse(ops, e).map(a -> { l.add(a); return l; }));
                    return out.map(l -> Pair.of(Collections.unmodifiableList(l), ops.empty()));
                });
            }
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                DataResult<List<T>> out = DataResult.success(new ArrayList<>());
                for (A a : input) out = out.flatMap(l -> element.encodeStart(ops, a).map(v -> { l.add(v); return l; }));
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

    /** A missing key decodes to empty; empty is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, T input) {
                return ops.get(input, name).result().isEmpty() ? DataResult.success(Optional.empty()) : field.decode(ops, input).map(Optional::of);
            }
            @Override
            public <T> DataResult<T> encode(Optional<A> input, DynamicOps<T> ops, T prefix) {
                return input.isEmpty() ? DataResult.success(prefix) : field.encode(input.get(), ops, prefix);
            }
        };
    }

    /** A missing key decodes to the default; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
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
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(n -> Pair.of(convert.apply(n), ops.empty()));
            }
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(ops.createNumeric(input));
            }
        };
    }
}
