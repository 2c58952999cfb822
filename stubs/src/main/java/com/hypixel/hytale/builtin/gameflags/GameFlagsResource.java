/* Stand-in for the game server's API, not the server itself: the universe-wide game flags (name to level), only ever raised, saved as game_flags.json. */
package com.hypixel.hytale.builtin.gameflags;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One store per universe folder (in memory only when no universe exists). {@code AugmentProgression}
 * reads and raises the same store. Raises are written by {@link #flush()}, which the universe also calls when it shuts down.
 */
public final class GameFlagsResource {
    private static final Gson GSON = new Gson();
    private static GameFlagsResource instance;

    private final Path file;
    private final Map<String, Integer> levels = new ConcurrentHashMap<>();
    private volatile boolean dirty;

    private GameFlagsResource(Path file) {
        this.file = file;
        if (file != null && Files.isRegularFile(file)) {
            try {
                Map<String, Integer> saved = GSON.fromJson(Files.readString(file), new TypeToken<Map<String, Integer>>() {}.getType());
                if (saved != null) levels.putAll(saved);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The flags of the current universe, loaded from its folder on first use. */
    public static synchronized GameFlagsResource get() {
        Universe universe = Universe.get();
        Path file = universe == null ? null : universe.getPath().resolve("game_flags.json");
        if (instance == null || !Objects.equals(instance.file, file)) {
            instance = new GameFlagsResource(file);
        }
        return instance;
    }

    /** The flag's level, 0 when it was never raised. */
    public int getLevel(String key) {
        return levels.getOrDefault(key, 0);
    }

    /** Raises the flag to {@code level}; a lower level leaves it as it is. */
    public void raise(String key, int level) {
        if (levels.merge(key, level, Math::max) == level) dirty = true;
    }

    /** A copy of every flag and its level. */
    public Map<String, Integer> snapshot() {
        return Map.copyOf(levels);
    }

    /** Writes the current universe's flags to disk if they changed. */
    public static void flush() {
        get().save();
    }

    private synchronized void save() {
        if (!dirty || file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(new TreeMap<>(levels)));
            dirty = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
