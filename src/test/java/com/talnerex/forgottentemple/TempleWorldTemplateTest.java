/*
 * Tests TempleWorldTemplate: a world folder built from a template folder the test makes, its
 * layout marker read back, and templates missing their regions or trigger volumes refused with
 * nothing left on disk.
 */
package com.talnerex.forgottentemple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own temporary root, so the assets folder and the universe folder from one
 * test never reach the other.
 */
class TempleWorldTemplateTest {

    @TempDir
    Path root;

    @Test
    void createsAWorldFromTheTemplateAndReadsItsLayoutBack() throws IOException {
        Path assets = root.resolve("assets");
        // Both template flags are on here, unlike the refused templates in the other test.
        TempleServer.writeTemplate(assets, TempleLayout.CHAPTER1, true, true);
        Path world = root.resolve("universe/worlds/ForgottenTemple");
        BsonDocument options = new BsonDocument("IsPvpEnabled", BsonBoolean.TRUE)
                .append("DisplayName", new org.bson.BsonString("Ignored"));

        TempleWorldTemplate.create(assets, world, options, TempleLayout.CHAPTER1);

        // existingLayout reads back the layout marker that create wrote into the world folder.
        assertEquals(TempleLayout.CHAPTER1, TempleWorldTemplate.existingLayout(world));
        BsonDocument config = BsonDocument.parse(Files.readString(world.resolve("config.json")));
        assertTrue(config.getBoolean("IsPvpEnabled").getValue());
        assertEquals("Forgotten Temple", config.getString("DisplayName").getValue());
        // create also adds a UUID and a Plugin entry holding an empty Other document.
        assertTrue(config.containsKey("UUID"));
        assertEquals(new BsonDocument("Other", new BsonDocument()), config.getDocument("Plugin"));
        // The template's region file is copied under chunks, while instance.bson is not present in
        // the world folder.
        assertTrue(Files.isRegularFile(world.resolve("chunks/0.0.region.bin")));
        assertFalse(Files.exists(world.resolve("instance.bson")));
        // A second create over the same folder is refused.
        assertThrows(IOException.class,
                () -> TempleWorldTemplate.create(assets, world, new BsonDocument(), TempleLayout.CHAPTER1));
        // A folder that was never created yields null rather than an exception.
        assertNull(TempleWorldTemplate.existingLayout(root.resolve("universe/worlds/Other")));
    }

    @Test
    void aTemplateWithoutRegionsOrTriggerVolumesIsRefusedAndLeavesNothing() throws IOException {
        Path assets = root.resolve("assets");
        // Both broken templates sit in the same assets folder under different layouts, so each
        // create picks its own.
        TempleServer.writeTemplate(assets, TempleLayout.CHAPTER0, false, false);
        TempleServer.writeTemplate(assets, TempleLayout.CHAPTER1, true, false);
        Path world = root.resolve("universe/worlds/ForgottenTemple");

        assertThrows(IOException.class,
                () -> TempleWorldTemplate.create(assets, world, new BsonDocument(), TempleLayout.CHAPTER0));
        assertThrows(IOException.class,
                () -> TempleWorldTemplate.create(assets, world, new BsonDocument(), TempleLayout.CHAPTER1));

        // A refused create leaves no world folder behind, and the root holds only the assets
        // folder, hence the count of one.
        assertFalse(Files.exists(world));
        try (Stream<Path> left = Files.list(root)) {
            assertEquals(1, left.count());
        }
    }
}
