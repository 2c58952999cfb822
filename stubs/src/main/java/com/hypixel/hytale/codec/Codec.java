/* Stand-in for the game server's API, not the server itself: reads and writes values of one type as BSON. */
package com.hypixel.hytale.codec;

import java.util.UUID;
import java.util.function.Function;

import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/** Turns a BSON value into a T and back. A BSON null decodes to null. */
public interface Codec<T> {
    Codec<String> STRING = of(v -> v.asString().getValue(), BsonString::new);
    /** Accepts any BSON number (JSON gives int32, int64 or double); writes int32. */
    Codec<Integer> INTEGER = of(v -> v.asNumber().intValue(), BsonInt32::new);
    Codec<Boolean> BOOLEAN = of(v -> v.asBoolean().getValue(), BsonBoolean::valueOf);
    Codec<Double> DOUBLE = of(v -> v.asNumber().doubleValue(), BsonDouble::new);
    Codec<Float> FLOAT = of(v -> (float) v.asNumber().doubleValue(), f -> new BsonDouble(f));
    /** A UUID as BSON binary (subtype 4); a UUID string is read too. */
    Codec<UUID> UUID_BINARY = of(v -> v.isString() ? UUID.fromString(v.asString().getValue()) : v.asBinary().asUuid(),
            BsonBinary::new);

    T decode(BsonValue value);

    BsonValue encode(T value);

    /** A codec from two functions; nulls pass through as null / BSON null. */
    static <T> Codec<T> of(Function<BsonValue, T> decoder, Function<T, BsonValue> encoder) {
        return new Codec<>() {
            public T decode(BsonValue value) {
                return value == null || value.isNull() ? null : decoder.apply(value);
            }

            public BsonValue encode(T value) {
                return value == null ? BsonNull.VALUE : encoder.apply(value);
            }
        };
    }
}
