/*
 * Describes one block position whose appearance depends on a player's level for a named gate key:
 * at or above `minLevel` the player sees `reached`, otherwise `below`. `Look` holds a block name,
 * an optional state, and filler and rotation values.
 */
package com.talnerex.forgottentemple.phasing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One cell that changes with the player's phasing state: its world position, the
 * state key it follows, the level a player needs to see the {@code reached} look, and
 * the look below and at that level.
 */
public record PhaseCell(
        int x, int y, int z,
        @Nonnull String key,
        int minLevel,
        @Nonnull Look below,
        @Nonnull Look reached) {

    /** One way a cell can look: the block it wears, an optional state, plus filler and
     *  rotation values ({@code -1} when not given). */
    public record Look(@Nonnull String block, @Nullable String state, int filler, int rotation) {
        /** Block + state only, no filler or rotation. */
        public static Look of(@Nonnull final String block, @Nullable final String state) {
            // Filler and rotation are set to -1 to mark them as not given, unlike the 0 that
            // `empty` uses.
            return new Look(block, state, -1, -1);
        }

        /** The empty block. */
        public static Look empty() {
            // The empty block uses filler 0 and rotation 0, not the -1 defaults.
            return new Look("Empty", null, 0, 0);
        }

        /** Whether this look is the empty block. */
        public boolean isEmpty() {
            // Only the block name is compared, so any look named "Empty" counts as empty whatever
            // its state, filler or rotation.
            return "Empty".equals(block);
        }
    }
}
