/*
 * Keeps per-player, per-shop barter counters in memory and persists them as JSON. current() is the
 * entry point: it creates or restocks an entry from the caller's seed and maxStock functions,
 * widens the counters when the barter list grew, and returns a copy. take and giveBack then adjust
 * the live counters. Every change calls scheduleSave, which coalesces saves onto the saver thread.
 * write snapshots the maps under the object monitor, then, under fileLock, writes a temporary file
 * and moves it over the real one. The constructor loads the file, and close must come last so that
 * queued saves finish and a final write happens.
 */
package com.talnerex.forgottentemple.phasing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the merchant shops have left in stock, per player and shop.
 *
 * <p>Barters draw a counter down; a taken quantity can be given back. The stock regenerates
 * every {@code intervalDays} days at {@code restockHour} UTC ({@link #nextRestock}), with the
 * days counted from {@link #ZERO_YEAR}.</p>
 *
 * <p>The counters are kept in a JSON file; saves are debounced onto a dedicated
 * single-thread executor and written atomically through a temporary file.</p>
 *
 * <p>Thread safety is a plain monitor; file I/O happens under a separate lock.</p>
 */
final class BarterStock {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The day restock intervals are counted from. */
    static final Instant ZERO_YEAR = Instant.parse("0001-01-01T00:00:00Z");
    private final Path file;
    private final Consumer<String> warn;

    /**
     * One shop as one player sees it. {@code seed} is the seed the stock was rolled for.
     */
    static final class Entry {

        /**
         * Starts empty, so a new entry is sized entirely by its first restock.
         */
        int[] stock = new int[0];
        /**
         * Null means no restock is scheduled, as when intervalDays is zero or negative.
         */
        Instant nextRefresh;
        long seed;
    }

    /**
     * Maps player to shop to live entry; only copies of entries ever leave this class.
     */
    private final Map<UUID, Map<String, Entry>> players = new ConcurrentHashMap<>();
    /**
     * A single thread, so background writes never overlap each other; a daemon, so it does not
     * keep the JVM alive.
     */
    private final ExecutorService saver = Executors
            .newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ForgottenTemple-merchant-save");
                t.setDaemon(true);
                return t;
            });
    /**
     * True while a save task is queued but has not yet started, so a burst of changes queues only
     * one write.
     */
    private final AtomicBoolean savePending = new AtomicBoolean();
    /**
     * Separate from the object monitor, so disk writes hold up current, take and giveBack only
     * while the snapshot is taken.
     */
    private final Object fileLock = new Object();

    /**
     * @param file counter file
     * @param warn line sink for file faults
     */
    BarterStock(@Nonnull Path file, @Nonnull Consumer<String> warn) {
        this.file = file;
        this.warn = warn;
        // Runs inside the constructor, so counters from the file are present for the first call.
        load();
    }

    /**
     * The stock of {@code shop} for {@code player}, regenerating it when the restock time passed.
     *
     * @param maxStock yields the full counters for a seed
     * @param newSeed yields the seed of a fresh roll on first visit or after a restock
     */
    synchronized Entry current(@Nonnull UUID player, @Nonnull String shop, @Nonnull Instant now,
                               int intervalDays, int restockHour,
                               @Nonnull LongFunction<int[]> maxStock, @Nonnull LongSupplier newSeed) {
        Map<String, Entry> shops = players.computeIfAbsent(player, k -> new ConcurrentHashMap<>());
        Entry entry = shops.get(shop);
        boolean changed = false;
        if (entry == null) {
            entry = new Entry();
            restock(entry, maxStock, newSeed);
            // With intervalDays of zero or less, the entry never restocks.
            entry.nextRefresh = intervalDays > 0 ? nextRestock(now, intervalDays, restockHour) : null;
            shops.put(shop, entry);
            changed = true;
        } else if (intervalDays > 0) {
            // Covers an entry saved while restocks were off: it gets a refresh time but keeps its
            // counters.
            if (entry.nextRefresh == null) {
                entry.nextRefresh = nextRestock(now, intervalDays, restockHour);
                changed = true;
            } else if (!now.isBefore(entry.nextRefresh)) {
                restock(entry, maxStock, newSeed);
                entry.nextRefresh = nextRestock(now, intervalDays, restockHour);
                changed = true;
            }
        }
        // Barters added after some counters were already saved: the longer list widens only
        // what has arrived since, with everything sold so far intact.
        int[] full = maxStock.apply(entry.seed);
        if (entry.stock.length < full.length) {
            int[] grown = new int[full.length];
            System.arraycopy(entry.stock, 0, grown, 0, entry.stock.length);
            System.arraycopy(full, entry.stock.length, grown, entry.stock.length,
                    full.length - entry.stock.length);
            entry.stock = grown;
            changed = true;
        }
        // Saves only when an entry was created, restocked, given a refresh time or widened; plain
        // reads write nothing.
        if (changed) scheduleSave();
        // Returns a copy, so callers can't change the counters except through take or giveBack.
        return copy(entry);
    }

    /** Takes {@code quantity} of barter {@code index}; false when the stock can't cover it. */
    synchronized boolean take(@Nonnull UUID player, @Nonnull String shop, int index, int quantity) {
        Map<String, Entry> shops = players.get(player);
        Entry entry = shops == null ? null : shops.get(shop);
        // Rejects an unknown shop, an out-of-range index, a non-positive quantity or too little
        // stock. With 3 left, a request for 4 fails and the counter stays at 3.
        if (entry == null || index < 0 || index >= entry.stock.length || quantity <= 0
                || entry.stock[index] < quantity) {
            return false;
        }
        entry.stock[index] -= quantity;
        scheduleSave();
        return true;
    }

    /** Gives a taken quantity back; ignored when the shop or index is unknown. */
    synchronized void giveBack(@Nonnull UUID player, @Nonnull String shop, int index, int quantity) {
        Map<String, Entry> shops = players.get(player);
        Entry entry = shops == null ? null : shops.get(shop);
        // An unknown shop, a bad index or a non-positive quantity is ignored, and nothing is
        // saved.
        if (entry == null || index < 0 || index >= entry.stock.length || quantity <= 0) return;
        entry.stock[index] += quantity;
        scheduleSave();
    }

    /**
     * The next restock after {@code now} (UTC): {@code restockHour} on the next day that is a
     * multiple of {@code intervalDays} since {@link #ZERO_YEAR}, or today if today is one and
     * that hour has not been reached yet.
     */
    @Nonnull
    static Instant nextRestock(@Nonnull Instant now, int intervalDays, int restockHour) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(now, ZoneOffset.UTC);
        // Counts whole days since ZERO_YEAR. Because ZERO_YEAR is a UTC midnight, these day
        // boundaries line up with UTC dates.
        long daysSinceZeroYear = Duration.between(ZERO_YEAR, now).toDays();
        // Gives the first multiple of intervalDays strictly after today: with intervalDays 3 on
        // day 10, (10 / 3 + 1) * 3 = 12. intervalDays must be positive, as current ensures, or
        // this divides by zero.
        long nextDay = (daysSinceZeroYear / intervalDays + 1L) * intervalDays;
        // Today counts only if it is itself a multiple and the hour is still ahead. With
        // restockHour 6, day 9 at 05:00 gives day 9, while day 9 at 07:00 gives day 12.
        if (daysSinceZeroYear % intervalDays == 0L && dateTime.getHour() < restockHour) {
            nextDay = daysSinceZeroYear;
        }
        // Converts back to an instant: ZERO_YEAR plus nextDay days plus restockHour hours.
        return ZERO_YEAR.plus(Duration.ofDays(nextDay)).plus(Duration.ofHours(restockHour));
    }

    private static void restock(Entry entry, LongFunction<int[]> maxStock, LongSupplier newSeed) {
        entry.seed = newSeed.getAsLong();
        // Cloned so that later decrements never write into the array maxStock returned.
        entry.stock = maxStock.apply(entry.seed).clone();
    }

    private static Entry copy(Entry entry) {
        Entry out = new Entry();
        out.stock = entry.stock.clone();
        out.nextRefresh = entry.nextRefresh;
        out.seed = entry.seed;
        return out;
    }

    /** On-disk shape: the refresh time in epoch seconds. */
    private static final class Stored {

        int[] stock;
        /**
         * Boxed so that a missing refresh time can be stored as null.
         */
        Long nextRefresh;
        long seed;
    }

    private void scheduleSave() {
        // Only the call that flips the flag queues a task; later calls share that task.
        if (savePending.compareAndSet(false, true)) {
            try {
                saver.execute(() -> {
                    // Cleared before writing, so a change made during the write queues another
                    // save rather than being missed.
                    savePending.set(false);
                    write();
                });
            } catch (RejectedExecutionException closed) {
                // After close the executor rejects new work, so the save runs on the calling
                // thread instead.
                savePending.set(false);
                write();
            }
        }
    }

    /** Drains the save thread, then writes the current counters. */
    void close() {
        // No new tasks are accepted, but one already queued still runs.
        saver.shutdown();
        try {
            if (!saver.awaitTermination(10, TimeUnit.SECONDS)) {
                warn.accept("Merchant stock: save thread did not finish in 10 s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Writes whether or not the thread finished, so the latest counters reach disk. Under the
        // monitor, so a barter after close can't write its newer counters between this snapshot
        // and this write.
        synchronized (this) {
            write();
        }
    }

    private void load() {
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, Map<String, Stored>> stored = GSON.fromJson(reader,
                    new TypeToken<Map<String, Map<String, Stored>>>() {}.getType());
            // Gson returns null for an empty file.
            if (stored == null) return;
            stored.forEach((uuid, shops) -> {
                Map<String, Entry> out = new ConcurrentHashMap<>();
                if (shops != null) {
                    shops.forEach((shop, s) -> {
                        // Null shops, null entries and entries without counters are each dropped
                        // on their own.
                        if (shop == null || s == null || s.stock == null) return;
                        Entry entry = new Entry();
                        entry.stock = s.stock;
                        entry.nextRefresh = s.nextRefresh == null
                                ? null : Instant.ofEpochSecond(s.nextRefresh);
                        entry.seed = s.seed;
                        out.put(shop, entry);
                    });
                }
                // A player key that is not a UUID throws IllegalArgumentException, which the catch
                // below handles.
                players.put(UUID.fromString(uuid), out);
            });
        } catch (IOException | JsonParseException | IllegalArgumentException e) {
            // The time-stamped copy keeps the unreadable content, because the next write replaces
            // the file.
            Path aside = file.resolveSibling(file.getFileName() + ".unreadable-" + System.currentTimeMillis());
            String kept = "copied it to " + aside;
            try {
                Files.copy(file, aside, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException failed) {
                kept = "could not copy it to " + aside + " (" + failed.getMessage() + ")";
            }
            warn.accept("Merchant stock: could not read " + file + " (" + e.getMessage()
                    + "), " + kept + " and started empty");
        }
    }

    private void write() {
        // The snapshot is taken before fileLock, so no thread ever holds fileLock while it waits
        // for the monitor.
        Map<String, Map<String, Stored>> out = snapshot();
        // fileLock stops the saver thread and close from writing the temporary file at the same
        // time.
        synchronized (fileLock) {
            writeLocked(out);
        }
    }

    @Nonnull
    private synchronized Map<String, Map<String, Stored>> snapshot() {
        // TreeMaps sort players and shops, so the file's order stays stable between saves.
        Map<String, Map<String, Stored>> out = new TreeMap<>();
        players.forEach((uuid, shops) -> {
            Map<String, Stored> s = new TreeMap<>();
            shops.forEach((shop, e) -> {
                Stored st = new Stored();
                // Cloned under the monitor so that later takes don't change what is being written.
                st.stock = e.stock.clone();
                st.nextRefresh = e.nextRefresh == null ? null : e.nextRefresh.getEpochSecond();
                st.seed = e.seed;
                s.put(shop, st);
            });
            out.put(uuid.toString(), s);
        });
        return out;
    }

    private void writeLocked(@Nonnull Map<String, Map<String, Stored>> out) {
        // The temporary file sits beside the target, so the move stays on one file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(tmp)) {
                GSON.toJson(out, writer);
            }
            try {
                // The atomic move replaces the file in one step; where the file system can't do
                // that, a plain replacing move is used instead.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Only a warning is issued; the in-memory counters stay, and the next change tries the
            // write again.
            warn.accept("Merchant stock: failed to write " + file + ": " + e.getMessage());
        }
    }

    /** The player's current counters for {@code shop}, without regenerating anything. */
    @Nullable
    Entry peek(@Nonnull UUID player, @Nonnull String shop) {
        // Skips the monitor, the restock check and the save; an unknown player or shop gives null.
        Map<String, Entry> shops = players.get(player);
        Entry entry = shops == null ? null : shops.get(shop);
        return entry == null ? null : copy(entry);
    }
}
