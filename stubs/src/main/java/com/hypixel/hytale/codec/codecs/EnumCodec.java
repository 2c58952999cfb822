/* Stand-in for the game server's API, not the server itself: an enum stored as its constant's name. */
package com.hypixel.hytale.codec.codecs;

import com.hypixel.hytale.codec.Codec;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

public class EnumCodec<E extends Enum<E>> implements Codec<E> {
    private final Class<E> type;

    public EnumCodec(Class<E> type) {
        this.type = type;
    }

    /** Matches the name exactly, else ignoring case; an unknown name throws. */
    @Override
    public E decode(BsonValue value) {
        if (value == null || value.isNull()) {
            return null;
        }
        String name = value.asString().getValue();
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " '" + name + "'");
    }

    @Override
    public BsonValue encode(E value) {
        return value == null ? BsonNull.VALUE : new BsonString(value.name());
    }
}
