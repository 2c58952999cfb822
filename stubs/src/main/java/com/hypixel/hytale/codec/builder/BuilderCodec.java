/* Stand-in for the game server's API, not the server itself: decodes/encodes an object's fields from/to a BSON document. */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * A document codec built field by field. Decoding makes a new instance, applies the parent
 * codec's fields (and its afterDecode hooks), then this codec's fields in the order appended,
 * then this codec's afterDecode hooks. Keys the codec does not know are ignored. Encoding writes
 * every non-null field, parent fields first.
 */
public class BuilderCodec<T> implements Codec<T> {
    private final Class<T> type;
    private final Supplier<T> constructor;
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;
    private final List<Consumer<T>> afterDecode;

    private BuilderCodec(Builder<T> builder) {
        this.type = builder.type;
        this.constructor = builder.constructor;
        this.parent = builder.parent;
        this.fields = List.copyOf(builder.fields);
        this.afterDecode = List.copyOf(builder.afterDecode);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(type, constructor, null);
    }

    /** Inherits the parent codec's fields and afterDecode hooks. */
    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor, BuilderCodec<? super T> parent) {
        return new Builder<>(type, constructor, parent);
    }

    /** A codec for an abstract type: only usable as a parent, decoding it alone throws. */
    public static <T> Builder<T> abstractBuilder(Class<T> type) {
        return new Builder<>(type, null, null);
    }

    @Override
    public T decode(BsonValue value) {
        return decode(value, null);
    }

    /**
     * Decodes a document; for fields appended with appendInherited whose key is absent, the
     * value is copied from {@code inheritFrom} when one is given.
     */
    public T decode(BsonValue value, T inheritFrom) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (constructor == null) {
            throw new IllegalStateException("Cannot decode abstract type " + type.getName());
        }
        T instance = constructor.get();
        decodeInto(value.asDocument(), instance, inheritFrom);
        return instance;
    }

    /** Applies the document's fields (parent fields first) to an existing instance. */
    public void decodeInto(BsonDocument document, T target, T inheritFrom) {
        if (parent != null) {
            parent.decodeInto(document, target, inheritFrom);
        }
        for (Field<T, ?> field : fields) {
            field.decode(document, target, inheritFrom, type);
        }
        for (Consumer<T> hook : afterDecode) {
            hook.accept(target);
        }
    }

    @Override
    public BsonValue encode(T value) {
        if (value == null) {
            return BsonNull.VALUE;
        }
        BsonDocument document = new BsonDocument();
        encodeInto(document, value);
        return document;
    }

    /** Writes the instance's non-null fields (parent fields first) into the document. */
    public void encodeInto(BsonDocument document, T value) {
        if (parent != null) {
            parent.encodeInto(document, value);
        }
        for (Field<T, ?> field : fields) {
            field.encode(document, value);
        }
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter,
            BiConsumer<T, T> inherit, List<Validator<? super F>> validators) {

        void decode(BsonDocument document, T target, T inheritFrom, Class<?> owner) {
            try {
                if (key.isPresent(document)) {
                    setter.accept(target, key.get(document));
                } else if (inheritFrom != null && inherit != null) {
                    inherit.accept(target, inheritFrom);
                }
                if (!validators.isEmpty()) {
                    F value = getter.apply(target);
                    for (Validator<? super F> validator : validators) {
                        validator.validate(key.getKey(), value);
                    }
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Cannot decode '" + key.getKey() + "' of "
                        + owner.getSimpleName() + ": " + e.getMessage(), e);
            }
        }

        void encode(BsonDocument document, T value) {
            key.put(document, getter.apply(value));
        }
    }

    /** Collects the fields of a BuilderCodec; {@link #build} makes the codec. */
    public static class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> constructor;
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();
        private final List<Consumer<T>> afterDecode = new ArrayList<>();

        private Builder(Class<T> type, Supplier<T> constructor, BuilderCodec<? super T> parent) {
            this.type = type;
            this.constructor = constructor;
            this.parent = parent;
        }

        /** Describes the type for asset editors; the stand-in has none, so the text is not kept. */
        public Builder<T> documentation(String text) {
            return this;
        }

        /** Starts a field: its key and codec, how to set it and how to read it. End with add(). */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, key, setter, getter, null);
        }

        /** Like append; when the key is absent, {@code inherit(target, inheritFrom)} copies the value. */
        public <F> FieldBuilder<T, F> appendInherited(KeyedCodec<F> key, BiConsumer<T, F> setter,
                Function<T, F> getter, BiConsumer<T, T> inherit) {
            return new FieldBuilder<>(this, key, setter, getter, inherit);
        }

        /** Runs on each decoded instance after all of this codec's fields are set. */
        public Builder<T> afterDecode(Consumer<T> hook) {
            afterDecode.add(hook);
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    /** One field being appended; {@link #add} adds it to the builder. */
    public static class FieldBuilder<T, F> {
        private final Builder<T> builder;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;
        private final BiConsumer<T, T> inherit;
        private final List<Validator<? super F>> validators = new ArrayList<>();

        private FieldBuilder(Builder<T> builder, KeyedCodec<F> key, BiConsumer<T, F> setter,
                Function<T, F> getter, BiConsumer<T, T> inherit) {
            this.builder = builder;
            this.key = key;
            this.setter = setter;
            this.getter = getter;
            this.inherit = inherit;
        }

        /** The validator sees the field's value after decoding (or inheriting); it throws to refuse. */
        public FieldBuilder<T, F> addValidator(Validator<? super F> validator) {
            validators.add(validator);
            return this;
        }

        public Builder<T> add() {
            builder.fields.add(new Field<>(key, setter, getter, inherit, List.copyOf(validators)));
            return builder;
        }
    }
}
