// Stand-in for the game server's codecs: turns a value into a plain document value (Boolean,
// Number, String, List, Map) and back.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Object encode(T value);

    T decode(Object document);

    Codec<Boolean> BOOLEAN = of(v -> v, d -> (Boolean) d);
    Codec<Double> DOUBLE = of(v -> v, d -> ((Number) d).doubleValue());
    Codec<Integer> INTEGER = of(v -> v, d -> ((Number) d).intValue());
    Codec<Long> LONG = of(v -> v, d -> ((Number) d).longValue());
    Codec<String> STRING = of(v -> v, d -> (String) d);

    static <T> Codec<T> of(java.util.function.Function<T, Object> enc, java.util.function.Function<Object, T> dec) {
        return new Codec<>() {
            @Override public Object encode(T value) { return value == null ? null : enc.apply(value); }
            @Override public T decode(Object document) { return document == null ? null : dec.apply(document); }
        };
    }
}
