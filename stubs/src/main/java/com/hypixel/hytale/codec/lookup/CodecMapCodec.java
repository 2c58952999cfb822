/* Stand-in for the game server's API, not the server itself: picks a codec by the document's type name. */
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A polymorphic codec: each registered type name maps to a class and its codec. Decoding reads
 * the type name from the document's type key ("Type" unless given) and hands the whole document
 * to that codec; encoding writes the value's registered name under the type key first.
 */
public class CodecMapCodec<T> implements Codec<T> {
    private record Entry(Priority priority, String id, Class<?> type, Codec<?> codec) {
    }

    private final String typeKey;
    private final Map<String, Entry> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Entry> byClass = new ConcurrentHashMap<>();

    public CodecMapCodec() {
        this("Type");
    }

    public CodecMapCodec(String typeKey) {
        this.typeKey = typeKey;
    }

    public CodecMapCodec<T> register(String id, Class<? extends T> type, Codec<? extends T> codec) {
        return register(Priority.DEFAULT, id, type, codec);
    }

    /** Registers under the name; an existing registration of higher priority is kept. */
    public synchronized CodecMapCodec<T> register(Priority priority, String id, Class<? extends T> type,
            Codec<? extends T> codec) {
        Entry old = byId.get(id);
        if (old != null && old.priority().level() > priority.level()) {
            return this;
        }
        if (old != null) {
            byClass.remove(old.type(), old);
        }
        Entry entry = new Entry(priority, id, type, codec);
        byId.put(id, entry);
        byClass.put(type, entry);
        return this;
    }

    /** The codec registered under the name, or null. */
    @SuppressWarnings("unchecked")
    public Codec<? extends T> getCodecFor(String id) {
        Entry entry = byId.get(id);
        return entry == null ? null : (Codec<? extends T>) entry.codec();
    }

    /** The name the class (or its nearest registered superclass) is registered under, or null. */
    public String getIdFor(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Entry entry = byClass.get(c);
            if (entry != null) {
                return entry.id();
            }
        }
        return null;
    }

    @Override
    public T decode(BsonValue value) {
        if (value == null || value.isNull()) {
            return null;
        }
        BsonDocument document = value.asDocument();
        BsonValue id = document.get(typeKey);
        if (id == null || !id.isString()) {
            throw new IllegalArgumentException("Missing '" + typeKey + "' in " + document.toJson());
        }
        Codec<? extends T> codec = getCodecFor(id.asString().getValue());
        if (codec == null) {
            throw new IllegalArgumentException("Unknown " + typeKey + " '" + id.asString().getValue() + "'");
        }
        return codec.decode(document);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(T value) {
        if (value == null) {
            return BsonNull.VALUE;
        }
        String id = getIdFor(value.getClass());
        if (id == null) {
            throw new IllegalArgumentException("No type registered for " + value.getClass().getName());
        }
        BsonValue body = ((Codec<T>) byId.get(id).codec()).encode(value);
        BsonDocument document = new BsonDocument(typeKey, new BsonString(id));
        if (body.isDocument()) {
            body.asDocument().forEach((k, v) -> {
                if (!k.equals(typeKey)) {
                    document.put(k, v);
                }
            });
        }
        return document;
    }
}
