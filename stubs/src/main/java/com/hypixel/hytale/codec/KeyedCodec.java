/* Stand-in for the game server's API, not the server itself: a codec bound to one key of a BSON document. */
package com.hypixel.hytale.codec;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    /** Whether the document holds this key. */
    public boolean isPresent(BsonDocument document) {
        return document.containsKey(key);
    }

    /** The decoded value under the key, or null when it is absent. */
    public T get(BsonDocument document) {
        BsonValue value = document.get(key);
        return value == null ? null : codec.decode(value);
    }

    /** Writes the value under the key; a null value writes nothing. */
    public void put(BsonDocument document, T value) {
        if (value != null) {
            document.put(key, codec.encode(value));
        }
    }
}
