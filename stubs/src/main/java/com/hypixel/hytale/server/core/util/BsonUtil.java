/* Stand-in for the game server's API, not the server itself: reads BSON documents from JSON (or binary BSON) files. */
package com.hypixel.hytale.server.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonBinaryReader;
import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

public final class BsonUtil {
    /** Relaxed, indented JSON: how documents are written to .json files. */
    public static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED).indent(true).build();

    private BsonUtil() {
    }

    /**
     * Reads the file as a document: JSON text, or binary BSON when it does not start with '{'.
     * Returns null when the file does not exist; a file that cannot be read or parsed throws.
     */
    public static BsonDocument readDocumentNow(Path path) {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(path);
            String text = new String(bytes, StandardCharsets.UTF_8).strip();
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            return text.startsWith("{") ? BsonDocument.parse(text) : new BsonDocumentCodec().decode(
                    new BsonBinaryReader(ByteBuffer.wrap(bytes)), DecoderContext.builder().build());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
