/*
 * Keeps each player's gate levels, name and last-seen time in a concurrent map, loaded from a JSON
 * file when the store is constructed. Reads serve straight from memory. `raise`, `reset` and
 * `seen` change the map and schedule a save on one daemon thread. Only a real advance or reset
 * notifies the listeners. Saves write a sorted snapshot to a temp file and then move it over the
 * target. A file that cannot be read is copied aside, and the store starts without it. `close`
 * stops the saver and writes one last time.
 */
package com.talnerex.forgottentemple.phasing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence for block phasing — the per-player cumulative progress ledger behind
 * every gate's levels, stored as one pretty-printed JSON file.
 *
 * <ul>
 *   <li>All state is keyed by the player's UUID.</li>
 *   <li>Mutations update the in-memory map synchronously and schedule an async write.</li>
 *   <li>The ledger only grows through {@link #raise} ({@code max} only). The one
 *       reduction is {@link #reset}, which clears it and fires the listeners.</li>
 * </ul>
 */
public final class PhaseStore {

    /**
     * Pretty printing makes the saved file readable by hand; the instance is shared by loading and
     * saving.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One player's serialized state; the map value of the JSON file. */
    static final class Entry {
        String name;
        /**
         * A concurrent map, because `raise` may update the levels while a save thread copies them.
         */
        Map<String, Integer> levels = new ConcurrentHashMap<>();
        /** Epoch millis of the last time this player was seen, for admin name→uuid lookup. */
        long lastSeen;
    }

    private final Path file;
    private final Consumer<String> warn;
    /**
     * Keys are player UUIDs; an entry is created on the first `raise` with a positive level or the
     * first `seen`.
     */
    private final Map<UUID, Entry> players = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets `changed` iterate the listeners while others are being added, without
     * locking.
     */
    private final List<Consumer<UUID>> listeners = new CopyOnWriteArrayList<>();

    /** Saves run on one background thread so writes can't race each other. A pending
     *  task writes the current state, so rapid changes collapse into few writes. */
    private final ExecutorService saver = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "ForgottenTemple-phasing-save");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a save task is queued but has not started; it keeps queued saves to at most one.
     */
    private final AtomicBoolean savePending = new AtomicBoolean();

    public PhaseStore(@Nonnull final Path file, @Nonnull final Consumer<String> warn) {
        this.file = file;
        this.warn = warn;
        // Loading in the constructor means reads work as soon as the store exists.
        load();
    }

    // --- reads -----------------------------------------------------------------------

    /** Cumulative level for this player's gate, or 0. Null player → 0. */
    public int level(@Nullable final UUID player, @Nonnull final String key) {
        // A null player, an unknown player and an unknown key all read as level 0.
        if (player == null) return 0;
        final Entry entry = players.get(player);
        if (entry == null) return 0;
        final Integer level = entry.levels.get(key);
        return level == null ? 0 : level;
    }

    public boolean has(@Nullable final UUID player, @Nonnull final String key) {
        return level(player, key) > 0;
    }

    /** Whether this player has any gate progress. */
    public boolean hasAny(@Nullable final UUID player) {
        if (player == null) return false;
        final Entry entry = players.get(player);
        return entry != null && !entry.levels.isEmpty();
    }

    // --- writes ----------------------------------------------------------------------

    /**
     * Raise a player's gate level to at least {@code level}. Returns true when the ledger
     * actually advanced (real progress, not a re-grant).
     */
    public boolean raise(@Nonnull final UUID player, @Nonnull final String key, final int level) {
        // A non-positive level can never advance the ledger, so it returns early without creating
        // an entry.
        if (level <= 0) return false;
        final Entry entry = players.computeIfAbsent(player, k -> new Entry());
        final int[] before = {0};
        // `compute` reads the old value and stores the max in one atomic step on the key; the old
        // value is kept in a one-element array because the lambda cannot assign a local.
        entry.levels.compute(key, (k, old) -> {
            before[0] = old == null ? 0 : old;
            return Math.max(before[0], level);
        });
        // Example: stored 2, raise to 3 gives before=2 and a stored 3, so it advances; stored 3,
        // raise to 2 leaves 3 and returns false without saving or notifying.
        if (before[0] >= level) return false; // not a real advance.
        changed(player);
        return true;
    }

    /**
     * Record that a player was seen: the name (when non-null) and the time, for the admin
     * name lookup.
     */
    public void seen(@Nonnull final UUID player, @Nullable final String name, final long now) {
        // `seen` may create an entry with no levels, so a player can be known by name without
        // having any progress.
        final Entry entry = players.computeIfAbsent(player, k -> new Entry());
        if (name != null) {
            entry.name = name;
        }
        entry.lastSeen = now;
        // Seeing a player saves but never fires the listeners, since no gate level changed.
        scheduleSave();
    }

    /**
     * Clear a player's gate levels and fire the listeners. Returns whether there was
     * anything to reset.
     */
    public boolean reset(@Nonnull final UUID player) {
        final Entry entry = players.get(player);
        // An unknown player or one with empty levels returns false, so nothing is saved and no
        // listener fires.
        if (entry == null || entry.levels.isEmpty()) return false;
        entry.levels.clear();
        changed(player);
        return true;
    }

    /**
     * Resolve a name or a UUID string to a UUID: a UUID string resolves directly, else the
     * most recently seen stored player whose name matches case-insensitively. Returns null
     * when the name is unknown.
     */
    @Nullable
    public UUID resolve(@Nonnull final String nameOrUuid) {
        try {
            // Input that parses as a UUID is returned as is, even if no stored player has it.
            return UUID.fromString(nameOrUuid.trim());
        } catch (final IllegalArgumentException notUuid) {
            // Name matching trims the input and lowercases both sides under the root locale.
            final String wanted = nameOrUuid.trim().toLowerCase(Locale.ROOT);
            UUID found = null;
            long foundSeen = Long.MIN_VALUE;
            for (final Map.Entry<UUID, Entry> e : players.entrySet()) {
                final String name = e.getValue().name;
                if (name != null && name.toLowerCase(Locale.ROOT).equals(wanted)
                        && e.getValue().lastSeen > foundSeen) {
                    found = e.getKey();
                    foundSeen = e.getValue().lastSeen;
                }
            }
            return found;
        }
    }

    /** The stored name for a player, null when none is known. */
    @Nullable
    public String nameOf(@Nonnull final UUID player) {
        final Entry entry = players.get(player);
        return entry == null ? null : entry.name;
    }

    /** A sorted copy of one player's gate levels. Empty when the player is unknown. */
    @Nonnull
    public Map<String, Integer> levels(@Nonnull final UUID player) {
        final Entry entry = players.get(player);
        // The TreeMap copy gives callers keys in sorted order and a map they can change without
        // touching the store.
        return entry == null ? Collections.emptyMap() : new TreeMap<>(entry.levels);
    }

    /** Every player UUID with at least one gate level. */
    @Nonnull
    public List<UUID> playersWithProgress() {
        final List<UUID> out = new ArrayList<>();
        // Players who were only seen, or who were reset, have empty levels and are left out.
        players.forEach((uuid, entry) -> {
            if (!entry.levels.isEmpty()) out.add(uuid);
        });
        return out;
    }

    /** Fired after a ledger change (real {@link #raise} advance or {@link #reset}) with the
     *  affected player. */
    public void addListener(@Nonnull final Consumer<UUID> listener) {
        listeners.add(listener);
    }

    /** Schedule a save and fire the listeners. */
    private void changed(final UUID player) {
        // The save is scheduled before the listeners run, so a listener that throws does not
        // prevent the write from being queued.
        scheduleSave();
        for (final Consumer<UUID> listener : listeners) listener.accept(player);
    }

    // --- persistence -----------------------------------------------------------------

    private void scheduleSave() {
        // One task in flight at a time; it writes whatever the map holds when it runs. A
        // shut-down executor falls back to a write on this thread.
        if (savePending.compareAndSet(false, true)) {
            try {
                saver.execute(() -> {
                    // The flag is cleared before writing, so a change made during this write
                    // queues another save and is not lost. For example, a raise arriving mid-write
                    // sees false, sets it again and queues a second write.
                    savePending.set(false);
                    write();
                });
            } catch (final RejectedExecutionException closed) {
                // After `close` has shut the executor down, a change is written on the calling
                // thread instead of being dropped.
                savePending.set(false);
                write();
            }
        }
    }

    /**
     * Stop the save thread, waiting up to 10 seconds for it, then write synchronously.
     */
    public void close() {
        // `shutdown` lets an already queued save finish but rejects new ones, which then take the
        // synchronous path.
        saver.shutdown();
        try {
            if (!saver.awaitTermination(10, TimeUnit.SECONDS)) {
                warn.accept("Phasing: save thread did not finish in 10 s");
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs even after a timeout or interrupt, so whatever is in memory at close is written.
        write(); // final snapshot.
    }

    private void load() {
        // The map is emptied first, so every early return below leaves the store empty.
        players.clear();
        if (!Files.exists(file)) return;
        // Parse into a local map first, so an unreadable file leaves players empty.
        final Map<String, Entry> stored;
        try (Reader reader = Files.newBufferedReader(file)) {
            // GSON's JsonSyntaxException is a RuntimeException, so malformed JSON falls into the
            // catch below together with I/O errors.
            stored = GSON.fromJson(reader, new TypeToken<
                    Map<String, Entry>>() {}.getType());
        } catch (final IOException | RuntimeException e) {
            keepAside("could not read it (" + e.getMessage() + ")");
            return;
        }
        // A file holding only JSON null yields null here; it is treated as empty and not copied
        // aside.
        if (stored == null) return;

        // Skip unreadable records per player, so one bad record doesn't drop the rest.
        final Map<UUID, Entry> parsed = new ConcurrentHashMap<>();
        int skipped = 0;
        for (final Map.Entry<String, Entry> record : stored.entrySet()) {
            final Entry copy = parse(record.getKey(), record.getValue());
            if (copy == null) {
                skipped++;
                continue;
            }
            // The key has already been checked in `parse`, so this conversion does not throw here.
            parsed.put(UUID.fromString(record.getKey()), copy);
        }
        // Records are added to the live map only after every record has been parsed.
        players.putAll(parsed);
        if (skipped > 0) {
            keepAside("skipped " + skipped + " unreadable player record(s)");
        }
    }

    /** Copy one stored record, or null when the UUID is missing or unparsable or the entry
     *  is missing. Null keys, null values and non-positive levels are dropped. */
    @Nullable
    static Entry parse(@Nullable final String uuid, @Nullable final Entry entry) {
        if (uuid == null || entry == null) return null;
        try {
            // The result is thrown away; only whether parsing succeeds matters.
            UUID.fromString(uuid);
        } catch (final IllegalArgumentException notUuid) {
            return null;
        }
        final Entry copy = new Entry();
        copy.name = entry.name;
        copy.lastSeen = entry.lastSeen;
        if (entry.levels != null) {
            entry.levels.forEach((k, v) -> {
                // Example: {"a": 2, "b": 0, "c": null} keeps only a=2, so stored levels are always
                // positive.
                if (k != null && v != null && v > 0) copy.levels.put(k, v);
            });
        }
        return copy;
    }

    /** Copy the file aside before the next save overwrites it, and warn. */
    private void keepAside(final String why) {
        // The millisecond suffix gives each copy its own name, so earlier copies set aside are not
        // overwritten.
        final Path aside = file.resolveSibling(file.getFileName() + ".unreadable-" + System.currentTimeMillis());
        String kept = "copied the file to " + aside;
        try {
            Files.copy(file, aside, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException failed) {
            // best effort — the warning below still fires, and says the copy failed.
            kept = "could not copy the file to " + aside + " (" + failed.getMessage() + ")";
        }
        warn.accept("Phasing: " + file + ": " + why + "; " + kept);
    }

    /** Write to a sibling temp file, then move it over the target. Synchronized so two
     *  writers never share the {@code .tmp} path at once. */
    private synchronized void write() {
        // A TreeMap sorts records by their UUID string, so the same state always writes the same
        // file.
        final Map<String, Entry> out = new TreeMap<>(); // deterministic file order.
        players.forEach((uuid, entry) -> {
            final Entry copy = new Entry();
            copy.name = entry.name;
            copy.lastSeen = entry.lastSeen;
            // Each player's levels are copied into a sorted map, so a level changing
            // mid-serialization never reaches Gson and the keys are written in order.
            copy.levels = new TreeMap<>(entry.levels);
            out.put(uuid.toString(), copy);
        });
        // Writing to a sibling .tmp file means the real file is replaced only by a complete write.
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            // The parent directory is created on demand, so the first save works before the
            // directory exists.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(tmp)) {
                GSON.toJson(out, writer);
            }
            try {
                // An atomic move swaps the file in one step, so readers see either the old file or
                // the new one, never a partial file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                // Where atomic moves are unsupported, a plain replacing move is used instead.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException e) {
            warn.accept("Phasing: failed to write " + file + ": " + e.getMessage());
        }
    }
}
