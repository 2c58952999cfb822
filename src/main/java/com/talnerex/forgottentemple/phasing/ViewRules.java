/*
 * Compiles phasing cells into per-section lookup tables, then rewrites block, filler and rotation
 * arrays to match the current levels of named keys. build resolves each cell's two looks through a
 * Resolver and drops any cell where either look fails to resolve. It groups the remaining cells by
 * section key and in-section index, and turns each group into a Position whose cells are sorted by
 * minimum level. Each Section reduces the caller's level lookup to a signature and decodes it to
 * the lowest representative level per key; apply then uses those levels to pick each position's
 * look. Nothing changes after construction.
 */
package com.talnerex.forgottentemple.phasing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Phasing rules compiled from {@link PhaseCell}s, grouped into 32-block sections and
 * indexed by position within each section. Read-only once built.
 */
final class ViewRules {
    /**
     * Keyed by key(sx, sy, sz) of the section coordinates; list holds the same sections as an
     * array, built once and handed out by sections() itself rather than as a copy.
     */
    private final Map<Long, Section> sections;
    private final Section[] list;
    /**
     * Bounding box of all section coordinates, which lets section() reject a lookup before
     * hashing. With no sections, each min stays Integer.MAX_VALUE and each max stays
     * Integer.MIN_VALUE, so every lookup returns null.
     */
    private final int minSx;
    private final int maxSx;
    private final int minSy;
    private final int maxSy;
    private final int minSz;
    private final int maxSz;
    /** Whether every cell's looks resolved to block ids. */
    final boolean complete;
    /** Number of cells whose looks both resolved. */
    final int cellCount;

    /** Maps a block name and state to a block id. */
    interface Resolver {
        /** Block registry id for the name under the given state, or a negative value when unmapped. */
        int id(@Nonnull String block, @Nullable String state);
    }

    /** A resolved block id with its filler and rotation; a negative filler or rotation keeps the world's. */
    record Resolved(int block, int filler, int rotation) {}

    /** One block position with the looks its cells put there, ordered by ascending minimum level. */
    static final class Position {
        /**
         * In-section index from SectionCodec.index; it is also the slot that apply reads and
         * writes in the caller's arrays.
         */
        final int index;
        /**
         * Sorted, duplicate-free ids of every below and reached look of this position's cells,
         * taken from a TreeSet so the binarySearch in isKnown is valid.
         */
        final int[] knownIds;
        /**
         * Parallel arrays with one entry per cell, in ascending minLevel order; keyOf[c] indexes
         * the section's keys and therefore the levels array passed to look.
         */
        final int[] keyOf;
        final int[] minLevel;
        final Resolved[] below;
        final Resolved[] reached;

        Position(int index, int[] knownIds, int[] keyOf, int[] minLevel, Resolved[] below, Resolved[] reached) {
            this.index = index;
            this.knownIds = knownIds;
            this.keyOf = keyOf;
            this.minLevel = minLevel;
            this.below = below;
            this.reached = reached;
        }

        /**
         * apply leaves a position alone when its current block is none of its looks, so a block
         * changed to something else is not overwritten.
         */
        boolean isKnown(int blockId) {
            return Arrays.binarySearch(knownIds, blockId) >= 0;
        }

        /** The highest reached cell's look, or the lowest cell's look below its level when none is reached. */
        @Nonnull
        Resolved look(@Nonnull int[] levels) {
            // Scanning from the highest minimum level down makes the first hit the highest reached
            // cell, even across different keys. Example: two cells on one key with minLevel 2 and
            // 5, at level 4, fail at c=1 (4 < 5) and return reached[0] at c=0.
            for (int c = minLevel.length - 1; c >= 0; c--) {
                if (levels[keyOf[c]] >= minLevel[c]) {
                    return reached[c];
                }
            }
            // Only the lowest cell's below look is ever returned; the other below looks matter
            // only for knownIds.
            return below[0];
        }
    }

    static final class Section {
        final int sx;
        final int sy;
        final int sz;
        /**
         * Parallel arrays: thresholds[k] holds the distinct minimum levels of the cells on
         * keys[k], in ascending order.
         */
        final String[] keys;
        final int[][] thresholds;
        final Position[] positions;
        /**
         * Maps a position's in-section index to its slot in positions; a negative result means the
         * index has no position, and at() turns that into null.
         */
        private final SectionCodec.IntIntMap byIndex;

        Section(int sx, int sy, int sz, String[] keys, int[][] thresholds, Position[] positions) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.keys = keys;
            this.thresholds = thresholds;
            this.positions = positions;
            byIndex = new SectionCodec.IntIntMap(positions.length);
            for (int i = 0; i < positions.length; i++) {
                byIndex.put(positions[i].index, i);
            }
        }

        @Nullable
        Position at(int index) {
            int i = byIndex.get(index);
            return i < 0 ? null : positions[i];
        }

        /**
         * Encodes, per key, how many of its thresholds the current level satisfies, as a
         * mixed-radix number.
         */
        long signature(@Nonnull ToIntFunction<String> level) {
            long sig = 0L;
            for (int k = 0; k < keys.length; k++) {
                int[] t = thresholds[k];
                int lvl = level.applyAsInt(keys[k]);
                int satisfied;
                // Counts the leading thresholds that are met, which equals the number met only
                // because t is ascending.
                for (satisfied = 0; satisfied < t.length && lvl >= t[satisfied]; satisfied++) {}
                // Each key is one digit with radix t.length + 1, and the first key is the most
                // significant. Example: keys A with [2, 5] and B with [3], at levels A=4 and B=3,
                // give digits 1 and 1, so sig = (0*3 + 1)*2 + 1 = 3. Any levels that meet the same
                // thresholds produce the same signature.
                sig = sig * (t.length + 1) + satisfied;
            }
            return sig;
        }

        /** Decodes a signature back into the lowest level per key that produces it. */
        @Nonnull
        int[] levelsOf(long signature) {
            int[] levels = new int[keys.length];
            // Digits are peeled from the least significant end, hence the reverse loop. For
            // signature 3: 3 % 2 = 1 gives B the level 3, then 1 % 3 = 1 gives A the level 2. A
            // digit of 0 becomes Integer.MIN_VALUE, so no threshold on that key is met.
            for (int k = keys.length - 1; k >= 0; k--) {
                int[] t = thresholds[k];
                int satisfied = (int) (signature % (t.length + 1));
                signature /= t.length + 1;
                levels[k] = satisfied == 0 ? Integer.MIN_VALUE : t[satisfied - 1];
            }
            return levels;
        }

        /** Writes the looks for the given signature into the arrays; returns whether anything changed. */
        boolean apply(long signature, @Nonnull int[] blocks, @Nonnull int[] fillers, @Nonnull int[] rotations) {
            // Decoded levels meet exactly the thresholds the real levels met, and look compares
            // only against those thresholds, so the looks chosen are the same.
            int[] levels = levelsOf(signature);
            boolean changed = false;
            for (Position p : positions) {
                int i = p.index;
                if (p.isKnown(blocks[i])) {
                    Resolved look = p.look(levels);
                    int filler = look.filler() >= 0 ? look.filler() : fillers[i];
                    int rotation = look.rotation() >= 0 ? look.rotation() : rotations[i];
                    // Writes only on a real difference, so calling apply again with the same
                    // signature returns false.
                    if (blocks[i] != look.block() || fillers[i] != filler || rotations[i] != rotation) {
                        blocks[i] = look.block();
                        fillers[i] = filler;
                        rotations[i] = rotation;
                        changed = true;
                    }
                }
            }
            return changed;
        }
    }

    private ViewRules(Map<Long, Section> sections, boolean complete, int cellCount) {
        this.sections = sections;
        list = sections.values().toArray(Section[]::new);
        this.complete = complete;
        this.cellCount = cellCount;
        int x0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y0 = x0;
        int y1 = x1;
        int z0 = x0;
        int z1 = x1;
        for (Section s : list) {
            x0 = Math.min(x0, s.sx);
            x1 = Math.max(x1, s.sx);
            y0 = Math.min(y0, s.sy);
            y1 = Math.max(y1, s.sy);
            z0 = Math.min(z0, s.sz);
            z1 = Math.max(z1, s.sz);
        }
        minSx = x0;
        maxSx = x1;
        minSy = y0;
        maxSy = y1;
        minSz = z0;
        maxSz = z1;
    }

    /** Packs section coordinates into 21 bits each. */
    static long key(int sx, int sy, int sz) {
        // Masking to 21 bits keeps negative coordinates out of the neighbouring fields; for
        // example, sx = -1 becomes 0x1fffff in the top field.
        return (long) (sx & 0x1fffff) << 42 | (long) (sy & 0x1fffff) << 21 | sz & 0x1fffff;
    }

    @Nullable
    Section section(int sx, int sy, int sz) {
        if (sx >= minSx && sx <= maxSx && sy >= minSy && sy <= maxSy && sz >= minSz && sz <= maxSz) {
            return sections.get(key(sx, sy, sz));
        }
        return null;
    }

    @Nonnull
    Section[] sections() {
        return list;
    }

    @Nonnull
    static ViewRules build(@Nonnull List<PhaseCell> cells, @Nonnull Resolver resolver) {
        // complete turns false for any cell that has an unresolved look, and that cell is dropped;
        // used counts only the cells kept.
        boolean complete = true;
        int used = 0;
        // LinkedHashMaps keep input order, so the key order, and with it the signature's digit
        // order, follows the order in which cells first appear.
        Map<Long, Map<Integer, List<PhaseCell>>> bySection = new LinkedHashMap<>();
        Map<PhaseCell, Resolved[]> resolved = new HashMap<>();
        for (PhaseCell cell : cells) {
            Resolved below = resolve(cell.below(), resolver);
            Resolved reached = resolve(cell.reached(), resolver);
            if (below != null && reached != null) {
                used++;
                resolved.put(cell, new Resolved[]{below, reached});
                // Shifting right by 5 floors the coordinate divided by 32, negatives included (-1
                // >> 5 = -1).
                bySection.computeIfAbsent(key(cell.x() >> 5, cell.y() >> 5, cell.z() >> 5), k -> new LinkedHashMap<>())
                        .computeIfAbsent(SectionCodec.index(cell.x(), cell.y(), cell.z()), k -> new ArrayList<>())
                        .add(cell);
                continue;
            }
            complete = false;
        }
        Map<Long, Section> sections = new HashMap<>();
        for (Map.Entry<Long, Map<Integer, List<PhaseCell>>> e : bySection.entrySet()) {
            Map<String, TreeSet<Integer>> thresholds = new LinkedHashMap<>();
            for (List<PhaseCell> at : e.getValue().values()) {
                for (PhaseCell c : at) {
                    thresholds.computeIfAbsent(c.key(), k -> new TreeSet<>()).add(c.minLevel());
                }
            }
            String[] keys = thresholds.keySet().toArray(String[]::new);
            int[][] t = new int[keys.length][];
            for (int k = 0; k < keys.length; k++) {
                t[k] = thresholds.get(keys[k]).stream().mapToInt(Integer::intValue).toArray();
            }
            List<Position> positions = new ArrayList<>();
            PhaseCell first = null;
            for (Map.Entry<Integer, List<PhaseCell>> at : e.getValue().entrySet()) {
                List<PhaseCell> sorted = new ArrayList<>(at.getValue());
                sorted.sort((a, b) -> Integer.compare(a.minLevel(), b.minLevel()));
                // Every group holds at least one cell, so first is set before the Section is
                // built, and any cell in the group gives the same section coordinates.
                first = sorted.get(0);
                int n = sorted.size();
                int[] keyOf = new int[n];
                int[] minLevel = new int[n];
                Resolved[] below = new Resolved[n];
                Resolved[] reached = new Resolved[n];
                TreeSet<Integer> known = new TreeSet<>();
                for (int c = 0; c < n; c++) {
                    PhaseCell cell = sorted.get(c);
                    // The key is always found, because keys were collected from these same cells.
                    keyOf[c] = Arrays.asList(keys).indexOf(cell.key());
                    minLevel[c] = cell.minLevel();
                    Resolved[] r = resolved.get(cell);
                    below[c] = r[0];
                    reached[c] = r[1];
                    known.add(r[0].block());
                    known.add(r[1].block());
                }
                positions.add(new Position(at.getKey().intValue(), known.stream().mapToInt(Integer::intValue).toArray(),
                        keyOf, minLevel, below, reached));
            }
            sections.put(e.getKey(),
                    new Section(first.x() >> 5, first.y() >> 5, first.z() >> 5, keys, t,
                    positions.toArray(Position[]::new)));
        }
        return new ViewRules(sections, complete, used);
    }

    /** Resolves a look to a block id; an empty look is air, an unmapped one is {@code null}. */
    @Nullable
    private static Resolved resolve(@Nonnull PhaseCell.Look look, @Nonnull Resolver resolver) {
        if (look.isEmpty()) {
            return new Resolved(0, look.filler(), look.rotation());
        }
        int id = resolver.id(look.block(), look.state());
        // A negative id marks the look unmapped, and build then drops the whole cell.
        return id < 0 ? null : new Resolved(id, look.filler(), look.rotation());
    }
}
