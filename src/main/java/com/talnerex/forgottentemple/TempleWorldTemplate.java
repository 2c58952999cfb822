/*
 * Builds a new world directory from an authored instance template and records which layout it came
 * from. create refuses an existing target, then reads and validates the template's instance.bson
 * and content. It layers the caller's options and fixed server settings over that document, copies
 * everything into a staging directory, and moves the directory into place, deleting it on any
 * failure. A marker file holds the template name, and existingLayout reads it back to tell which
 * layout a world was built from.
 */
package com.talnerex.forgottentemple;

import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.UUID;
import java.util.stream.Stream;

import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonString;

/** Creates a fresh temple universe from an installed authored asset template. */
final class TempleWorldTemplate {
    private static final String IMPORT_MARKER = ".forgotten-temple-template";

    private TempleWorldTemplate() {
    }

    static TempleLayout existingLayout(Path worldPath) throws IOException {
        Path marker = worldPath.resolve(IMPORT_MARKER);
        // Returns null both when the marker is missing and when its name matches no layout.
        return Files.isRegularFile(marker)
                ? TempleLayout.fromTemplate(Files.readString(marker).strip()) : null;
    }

    static void create(Path assetRoot, Path worldPath, BsonDocument userOptions,
                              TempleLayout layout) throws IOException {
        // NOFOLLOW_LINKS makes even a dangling symbolic link at the target count as existing.
        if (Files.exists(worldPath, LinkOption.NOFOLLOW_LINKS)) throw new FileAlreadyExistsException(worldPath.toString());
        Path template = assetRoot.resolve("Server/Instances/" + layout.templateName());
        BsonDocument config = BsonUtil.readDocumentNow(template.resolve("instance.bson"));
        if (config == null || !config.containsKey("SpawnProvider") || !config.containsKey("WorldGen")) {
            throw new IOException("Missing authored temple configuration: " + template);
        }
        // All validation runs before the staging directory is created, so a rejected template
        // leaves nothing on disk.
        requireTemplateContent(template, layout.requiresTriggerVolumes());

        // The world-structure fields come from the authored instance template.
        // Server-owned identity, lifecycle, storage, and admin-selected
        // runtime options are then applied over that template.
        config.putAll(userOptions);
        // These puts come after putAll, so caller options cannot override identity, lifecycle or
        // storage keys; every created world gets a fresh UUID.
        config.put("UUID", new BsonBinary(UUID.randomUUID()));
        config.put("DisplayName", new BsonString("Forgotten Temple"));
        config.put("DeleteOnUniverseStart", BsonBoolean.FALSE);
        config.put("DeleteOnRemove", BsonBoolean.FALSE);
        config.put("IsSavingPlayers", BsonBoolean.TRUE);
        config.put("IsSavingChunks", BsonBoolean.TRUE);
        config.remove("SaveNewChunks");
        config.put("ResourceStorage", new BsonDocument("Type", new BsonString("Hytale")));
        BsonDocument plugins = config.getDocument("Plugin", null);
        // Only the Instance entry of the Plugin document is dropped; other plugin settings from
        // the template or options stay.
        if (plugins != null) plugins.remove("Instance");

        Path worldsPath = worldPath.getParent();
        Files.createDirectories(worldsPath);
        // Staging is created beside the worlds directory rather than inside it, so a half-copied
        // world never appears under the worlds directory.
        Path staging = Files.createTempDirectory(worldsPath.getParent(), ".forgotten-temple-import-");
        try {
            copyTemplate(template, staging);
            // CREATE_NEW does not collide with a copied file because copyTemplate skips the
            // template's root config.json.
            Files.writeString(staging.resolve("config.json"), config.toJson(BsonUtil.SETTINGS),
                    StandardOpenOption.CREATE_NEW);
            Files.writeString(staging.resolve(IMPORT_MARKER), layout.templateName() + "\n",
                    StandardOpenOption.CREATE_NEW);
            // Without REPLACE_EXISTING, this move throws if something appeared at worldPath after
            // the earlier existence check.
            Files.move(staging, worldPath);
        } catch (IOException | RuntimeException e) {
            try {
                deleteStaging(staging);
            } catch (IOException cleanup) {
                // A cleanup failure is attached as suppressed, so the original error is the one
                // rethrown.
                e.addSuppressed(cleanup);
            }
            throw e;
        }
    }

    private static void requireTemplateContent(Path template, boolean requiresTriggerVolumes)
            throws IOException {
        Path chunks = template.resolve("chunks");
        if (!Files.isDirectory(chunks) || !Files.isDirectory(template.resolve("resources"))) {
            throw new IOException("Missing authored temple chunks/resources: " + template);
        }
        // The template must ship at least one region file, and none may be empty.
        boolean hasRegions = false;
        try (Stream<Path> files = Files.walk(chunks)) {
            Iterator<Path> iterator = files.iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                if (Files.isRegularFile(file)
                        && file.getFileName().toString().endsWith(".region.bin")) {
                    // An empty region file fails at once; otherwise any .region.bin found anywhere
                    // under chunks satisfies the at-least-one rule.
                    if (Files.size(file) == 0L) {
                        throw new IOException("Empty authored temple region: " + file);
                    }
                    hasRegions = true;
                }
            }
        }
        if (!hasRegions) throw new IOException("Missing authored temple regions: " + template);
        if (requiresTriggerVolumes) {
            BsonDocument triggers = BsonUtil.readDocumentNow(
                    template.resolve("resources/TriggerVolumeData.json"));
            if (triggers == null
                    || triggers.getDocument("Volumes", new BsonDocument()).isEmpty()) {
                throw new IOException("Missing authored temple trigger volumes: " + template);
            }
        }
    }

    private static void copyTemplate(Path template, Path staging) throws IOException {
        Files.walkFileTree(template, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
                    throws IOException {
                // Directories are recreated by relative path, so the staging tree mirrors the
                // template, including empty directories.
                Files.createDirectories(staging.resolve(template.relativize(directory).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Path relative = template.relativize(file);
                String name = relative.toString();
                // Only the root-level files match, because a nested file's relative name includes
                // its folder; create writes config.json itself from the merged document.
                if (name.equals("instance.bson") || name.equals("config.json")) return FileVisitResult.CONTINUE;
                // The walk does not follow links, so a symbolic link arrives here as a non-regular
                // file and aborts the import.
                if (!attributes.isRegularFile()) {
                    throw new IOException("Unsupported authored temple file: " + file);
                }
                Files.copy(file, staging.resolve(relative.toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Deletes files first and each directory after its contents, since a directory can only be
     * deleted once it is empty.
     */
    private static void deleteStaging(Path staging) throws IOException {
        Files.walkFileTree(staging, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                if (failure != null) throw failure;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
