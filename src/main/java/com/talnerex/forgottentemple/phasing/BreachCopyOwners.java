/*
 * Maps each event UUID to an owner UUID in memory and mirrors the map to a text file. The
 * constructor loads the file once, and put and remove rewrite the whole file only when the map
 * actually changes. All access goes through the object monitor, so a rewrite never overlaps
 * another call. Writes go through a temporary file and a move, and an empty map deletes the file
 * instead.
 */
package com.talnerex.forgottentemple.phasing;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The owner recorded for each event.
 *
 * <p>A plain text file of "eventUuid ownerUuid" lines, read once at startup and (re)written
 * only when the mapping changes; it is deleted when the mapping is empty. An unreadable line
 * is skipped with a warning.</p>
 */
final class BreachCopyOwners {

    private final Path file;
    private final Consumer<String> warn;
    /**
     * Sorted by event UUID, so the file lists events in a stable order.
     */
    private final Map<UUID, UUID> owners = new TreeMap<>();

    /** @param warn line sink for file faults */
    BreachCopyOwners(@Nonnull Path file, @Nonnull Consumer<String> warn) {
        this.file = file;
        this.warn = warn;
        load();
    }

    /** Registers {@code event} → {@code owner}, rewriting the file only on a change. */
    synchronized void put(@Nonnull UUID event, @Nonnull UUID owner) {
        // Map.put returns the previous owner. A new event (previous null) or a changed owner
        // triggers a write, while registering the same pair again does not.
        if (!owner.equals(owners.put(event, owner))) write();
    }

    /** The owner recorded for {@code event}, or null when none is recorded. */
    @Nullable
    synchronized UUID owner(@Nonnull UUID event) {
        return owners.get(event);
    }

    /** Forgets {@code event}, rewriting the file only on a change. */
    synchronized void remove(@Nonnull UUID event) {
        // Removing an unknown event returns null and writes nothing.
        if (owners.remove(event) != null) write();
    }

    /** Number of tracked events. */
    synchronized int size() {
        return owners.size();
    }

    private void load() {
        // A missing file, or a directory at that path, leaves the map empty.
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                // Strips the line, then splits on single spaces. "a b" gives two parts, while two
                // spaces between the UUIDs give three parts and the line is skipped.
                String[] parts = line.strip().split(" ");
                if (parts.length != 2) {
                    // Blank lines are skipped silently, other malformed lines are reported.
                    if (!line.isBlank()) warn.accept("Phasing: skipped unreadable line '" + line + "' of " + file);
                    continue;
                }
                try {
                    // A later line for the same event replaces the earlier owner.
                    owners.put(UUID.fromString(parts[0]), UUID.fromString(parts[1]));
                } catch (IllegalArgumentException bad) {
                    warn.accept("Phasing: skipped unreadable line '" + line + "' of " + file);
                }
            }
        } catch (IOException failure) {
            // readAllLines reads the whole file before any line is parsed, so a read failure
            // leaves the map empty.
            warn.accept("Phasing: cannot read " + file + ": " + failure.getMessage());
        }
    }

    private void write() {
        try {
            if (owners.isEmpty()) {
                // An empty map leaves no file behind, so the next load also starts empty.
                Files.deleteIfExists(file);
                return;
            }
            List<String> lines = new ArrayList<>(owners.size());
            owners.forEach((event, owner) -> lines.add(event + " " + owner));
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // Written to a sibling temporary file first, then moved over the target.
            Files.write(tmp, lines);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            // Only a warning is issued; the in-memory map keeps the change and is written out on
            // the next change.
            warn.accept("Phasing: cannot write " + file + ": " + failure.getMessage());
        }
    }
}
