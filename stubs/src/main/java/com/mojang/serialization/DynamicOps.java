// Stand-in for datafixerupper's DynamicOps: only what the codecs call, real behaviour.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createBoolean(boolean value);
    T createString(String value);
    T createList(Stream<T> values);
    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    /** A new map: the entries of map (or of empty()) plus key -> value. */
    DataResult<T> mergeToMap(T map, T key, T value);

    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T emptyMap() { return createMap(Stream.empty()); }

    /** The value under key in a map; an error when absent. */
    DataResult<T> get(T input, String key);

    default T createLongList(LongStream values) { return createList(values.mapToObj(this::createLong)); }
    default T createIntList(IntStream values) { return createList(values.mapToObj(this::createInt)); }
    default DataResult<LongStream> getLongStream(T input) { return numbers(input).map(l -> l.stream().mapToLong(Number::longValue)); }
    default DataResult<IntStream> getIntStream(T input) { return numbers(input).map(l -> l.stream().mapToInt(Number::intValue)); }

    /**
     * Where DataFixerUpper reports "Some elements are not ints" or "longs", the error here is the
     * one that getStream or getNumberValue gave for the input or for a failing element.
     */
    private DataResult<List<Number>> numbers(T input) {
        return getStream(input).flatMap(stream -> {
            DataResult<List<Number>> out = DataResult.success(new ArrayList<>());
            for (T e : (Iterable<T>) stream::iterator) out = out.flatMap(l -> getNumberValue(e).map(n -> { l.add(n); return l; }));
            return out;
        });
    }
}
