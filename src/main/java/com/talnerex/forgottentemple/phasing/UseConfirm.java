/*
 * Keeps at most one armed target per player in a concurrent map; confirm either consumes a
 * matching armed entry or replaces it. Callers supply the time, so the window is measured against
 * whatever clock they pass in.
 */
package com.talnerex.forgottentemple.phasing;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

// Double-confirm for uses with consequences: the first use on a target arms a window, and a
// repeat on the SAME target inside that window passes. The clock is passed in.
final class UseConfirm {
    static final long WINDOW_MS = 10_000L; // frame-rate-independent (wall clock)

    private record Pending(@Nonnull String target, long until) {}

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    // True only when this is re-used on the SAME target within the window; otherwise records
    // it as the first use (arming the window) and returns false.
    boolean confirm(@Nonnull UUID player, @Nonnull String target, long now) {
        var last = pending.get(player);
        // Example: a use armed on target A at now 1000 lasts until 11000; a call for A at 11000
        // passes, while one at 11001 re-arms instead. A different target replaces the armed one,
        // and a pass removes the entry, so a third use arms again.
        if (last != null && last.target().equals(target) && now <= last.until()) {
            pending.remove(player);
            return true;
        }
        pending.put(player, new Pending(target, now + WINDOW_MS));
        return false;
    }

    void forget(@Nonnull UUID player) {
        pending.remove(player);
    }

    // The id a use is armed against: the exact device (position, key and level), not merely
    // its kind.
    @Nonnull
    static String target(int x, int y, int z, @Nonnull String key, int level) {
        // Fields are space-separated, e.g. target(1, 2, 3, "k", 4) gives "1 2 3 k 4"; a null key
        // throws NullPointerException.
        return x + " " + y + " " + z + " " + Objects.requireNonNull(key) + " " + level;
    }
}
