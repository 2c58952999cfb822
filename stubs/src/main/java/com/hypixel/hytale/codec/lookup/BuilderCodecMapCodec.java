/* Stand-in for the game server's API, not the server itself: a type-name codec map whose codecs are BuilderCodecs. */
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.builder.BuilderCodec;

/** See {@link CodecMapCodec}: the document's "Type" value picks the registered BuilderCodec. */
public class BuilderCodecMapCodec<T> extends CodecMapCodec<T> {
    public BuilderCodecMapCodec(String typeKey) {
        super(typeKey);
    }

    public BuilderCodecMapCodec<T> register(Priority priority, String id, Class<? extends T> type,
            BuilderCodec<? extends T> codec) {
        super.register(priority, id, type, codec);
        return this;
    }
}
