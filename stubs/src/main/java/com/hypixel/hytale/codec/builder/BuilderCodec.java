// Stand-in for the game server's codecs: encodes an object as a document of keyed fields, each
// with its setter and getter, after the fields of its parent codec.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> implements Codec<T> {
    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {}

    private final Class<T> type;
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> factory, List<Field<T, ?>> fields) {
        this.type = type;
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(type, factory, null); }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory, BuilderCodec<? super T> parent) {
        return new Builder<>(type, factory, parent);
    }

    public Class<T> getType() { return type; }

    /** A new instance with its defaults, as the codec makes it before reading fields. */
    public T getDefaultValue() { return factory.get(); }

    @Override
    @SuppressWarnings("unchecked")
    public Object encode(T value) {
        Map<String, Object> doc = new LinkedHashMap<>();
        for (Field<T, ?> f : fields) {
            Field<T, Object> fo = (Field<T, Object>) f;
            Object v = fo.getter().apply(value);
            if (v != null) doc.put(fo.codec().getKey(), fo.codec().getCodec().encode(v));
        }
        return doc;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T decode(Object document) {
        T value = factory.get();
        Map<String, Object> doc = (Map<String, Object>) document;
        for (Field<T, ?> f : fields) {
            Field<T, Object> fo = (Field<T, Object>) f;
            if (doc.containsKey(fo.codec().getKey())) {
                fo.setter().accept(value, fo.codec().getCodec().decode(doc.get(fo.codec().getKey())));
            }
        }
        return value;
    }

    public static class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        @SuppressWarnings("unchecked")
        Builder(Class<T> type, Supplier<T> factory, BuilderCodec<? super T> parent) {
            this.type = type;
            this.factory = factory;
            if (parent != null) for (Field<? super T, ?> f : parent.fields) fields.add((Field<T, ?>) f);
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter, getter));
        }

        /**
         * The text is dropped in this stub, while the game server's codec keeps it as
         * documentation for the field.
         */
        public Builder<T> documentation(String text) { return this; }

        public BuilderCodec<T> build() { return new BuilderCodec<>(type, factory, List.copyOf(fields)); }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> parent, Field<T, F> field) { this.parent = parent; this.field = field; }

        public Builder<T> add() { parent.fields.add(field); return parent; }
    }
}
