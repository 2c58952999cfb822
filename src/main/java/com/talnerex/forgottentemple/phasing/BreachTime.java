/*
 * Supplies two breach-time helpers: a clamped subtraction for the opener bonus, and a thread-safe
 * queue of pending summons. Summons holds at most one entry per player, kept in arrival order. On
 * each take it first drops entries older than SUMMON_MATCH_NANOS, then removes and returns the
 * oldest summon from the given origin world.
 */
package com.talnerex.forgottentemple.phasing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Breach time helpers: the bonus still owed to a breach's opener, and the
 * pending summons used to tell who opened a breach world.
 */
final class BreachTime {

    private BreachTime() {
    }

    /**
     * Extra seconds this breach owes its opener, net of what is already
     * applied. Negative inputs count as zero.
     */
    static int secondsToAdd(int openerBonus, int alreadyApplied) {
        // Worked cases: bonus 120, applied 45 gives 75; bonus 60, applied 90 gives 0; bonus -5
        // gives 0, whatever was applied.
        return Math.max(0, Math.max(0, openerBonus) - Math.max(0, alreadyApplied));
    }

    /** How long a confirmed summon may wait for its breach world to start. */
    static final long SUMMON_MATCH_NANOS = 30_000_000_000L;

    /** A confirmed summon: who summoned, from which world, and when. */
    record Summon(@Nonnull UUID player, @Nonnull UUID originWorld, long atNanos) {
    }

    /**
     * Pending summons in arrival order. Matching takes the oldest pending
     * summon from the given world.
     */
    static final class Summons {

        /**
         * ArrayDeque is not thread-safe, so every access goes through the synchronized methods of
         * this instance.
         */
        private final Deque<Summon> pending = new ArrayDeque<>();

        /**
         * Records a summon, dropping whatever the same player had pending.
         */
        synchronized void add(@Nonnull Summon summon) {
            // Removing first keeps one entry per player and moves a repeated summon to the back,
            // as the newest.
            this.pending.removeIf(s -> s.player().equals(summon.player()));
            this.pending.addLast(summon);
        }

        @Nullable
        synchronized UUID take(@Nonnull UUID originWorld, long nowNanos) {
            // Comparing differences keeps this correct if nanoTime wraps; with the 30 s window, an
            // entry at 0 is kept at exactly 30e9 and dropped at 31e9.
            this.pending.removeIf(s -> nowNanos - s.atNanos() > SUMMON_MATCH_NANOS);
            Iterator<Summon> it = this.pending.iterator();
            while (it.hasNext()) {
                Summon s = it.next();
                if (s.originWorld().equals(originWorld)) {
                    // The matched summon is consumed, so one summon can open at most one breach
                    // world.
                    it.remove();
                    return s.player();
                }
            }
            return null;
        }

        synchronized void forget(@Nonnull UUID player) {
            this.pending.removeIf(s -> s.player().equals(player));
        }

        synchronized int size() {
            return this.pending.size();
        }
    }
}
