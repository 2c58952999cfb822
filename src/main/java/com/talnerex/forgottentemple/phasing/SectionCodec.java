/*
 * Converts one chunk section between its packed byte form and three flat int buffers of 32768
 * cells each. decode walks the three palettes in order, and each readPalette call returns where
 * the next palette begins; it then rejects any leftover bytes. encode first builds a Palette for
 * each buffer, so the exact output length is known, then writes the palettes in the same order.
 * Palette counts the distinct ids and assigns dense internal ids through IntIntMap. Its write pass
 * reuses that map to emit per-cell indices, so a buffer must not change between Palette.of and
 * write.
 */
package com.talnerex.forgottentemple.phasing;

import java.util.Arrays;

import javax.annotation.Nonnull;

// Each chunk section is packed into one byte[]: three palettes laid end to end (block id,
// filler, rotation). A palette is EMPTY (type byte only) when all 32768 cells are 0, otherwise
// an internal->raw id palette with the smallest index width that fits its distinct ids
// (4-bit packed pairs / 1-byte / 2-byte). We rebuild the cells from plain int[32768] buffers
// and pack the result back. Indexing is (y & 31) << 10 | (z & 31) << 5 | (x & 31).
final class SectionCodec {
    private SectionCodec() {}

    /**
     * Cells per section, 32 × 32 × 32; every buffer passed in must hold at least this many
     * entries.
     */
    static final int  SIZE       = 1 << 15;
    /**
     * Palette type bytes, written first in each palette; readPalette rejects any other value.
     */
    static final int  EMPTY      = 0;
    static final int  HALF_BYTE  = 1;
    static final int  BYTE       = 2;
    static final int  SHORT      = 3;

    /**
     * Exclusive bounds on the distinct-id count for each width: a palette with 15 ids uses 4-bit
     * indices, and one with 16 moves to 1-byte indices.
     */
    private static final int HALF_BYTE_MAX = 1 << 4;
    private static final int BYTE_MAX      = 1 << 8;
    private static final int SHORT_MAX     = 1 << 16;

    /**
     * x takes the low five bits, z the next five and y the top five, so index(1, 2, 3) = 2048 + 96
     * + 1 = 2145; coordinates outside 0..31 wrap instead of failing.
     */
    static int index(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }

    // Fills the three buffers (block ids, filler, rotation) from packed section data.
    static void decode(@Nonnull byte[] data, @Nonnull int[] blocks, @Nonnull int[] fillers, @Nonnull int[] rotations) {
        // Order matters: the palettes sit back to back with no length prefix, so each one can only
        // be found from the end of the one before it.
        int offset = readPalette(data, 0, blocks);
        offset = readPalette(data, offset, fillers);
        offset = readPalette(data, offset, rotations);
        // Catches data with bytes beyond the three palettes; data that is too short fails earlier,
        // with an array index exception while reading.
        if (offset != data.length) {
            throw new IllegalArgumentException("trailing bytes in section data: " + (data.length - offset));
        }
    }

    // Packs the three buffers back into the section data format.
    @Nonnull
    static byte[] encode(@Nonnull int[] blocks, @Nonnull int[] fillers, @Nonnull int[] rotations) {
        Palette blockPalette = Palette.of(blocks);
        Palette fillerPalette = Palette.of(fillers);
        Palette rotationPalette = Palette.of(rotations);
        // Each Palette's size follows from its type and distinct count, so the array is exact and
        // the writes fill it to the last byte.
        byte[] out = new byte[blockPalette.size() + fillerPalette.size() + rotationPalette.size()];
        int offset = blockPalette.write(out, 0, blocks);
        offset = fillerPalette.write(out, offset, fillers);
        rotationPalette.write(out, offset, rotations);
        return out;
    }

    // Decodes one palette at `offset` into `values`; returns the offset just past it.
    private static int readPalette(byte[] in, int offset, int[] values) {
        int type = in[offset++];
        if (type == EMPTY) {
            Arrays.fill(values, 0);
            return offset;
        }
        if (type != HALF_BYTE && type != BYTE && type != SHORT) {
            throw new IllegalArgumentException("unknown palette type " + type);
        }
        // Entry layout: the internal id (1 byte, or 2 for SHORT), the raw id as a little-endian
        // int, then a 2-byte cell count that decoding skips over.
        int entries = u16(in, offset);
        offset += 2;
        // Entries are keyed by whatever internal id they carry, not assumed to be listed in that
        // id's order. Size the translation by the largest internal id seen so a sparse palette
        // cannot index out of it.
        int keyBytes = (type == SHORT) ? 2 : 1;
        int entryBytes = keyBytes + 4 + 2;
        int maxInternal = -1;
        for (int i = 0, at = offset; i < entries; i++, at += entryBytes) {
            int internal = (keyBytes == 2) ? u16(in, at) : (in[at] & 0xff);
            if (internal > maxInternal) maxInternal = internal;
        }
        int[] external = new int[maxInternal + 1];
        for (int i = 0; i < entries; i++) {
            int internal = (keyBytes == 2) ? u16(in, offset) : (in[offset] & 0xff);
            // Each raw id lands in the slot of its internal id; slots that no entry names stay 0.
            external[internal] = i32(in, offset + keyBytes);
            offset += entryBytes;
        }
        switch (type) {
            case HALF_BYTE:
                // Each byte carries two cells, the even index in the high nibble and the odd index
                // in the low nibble, matching Palette.write.
                for (int i = 0; i < SIZE; i += 2) {
                    int packed = in[offset++] & 0xff;
                    values[i]     = external[packed >>> 4];
                    values[i + 1] = external[packed & 0xf];
                }
                break;
            case BYTE:
                for (int i = 0; i < SIZE; i++) {
                    values[i] = external[in[offset++] & 0xff];
                }
                break;
            default:
                // SHORT: each cell is a little-endian 2-byte internal id.
                for (int i = 0; i < SIZE; i++, offset += 2) {
                    values[i] = external[u16(in, offset)];
                }
                break;
        }
        return offset;
    }

    /**
     * Little-endian helpers; put16 and put32 write the same byte order that u16 and i32 read back,
     * e.g. 0x1234 is stored as 0x34 then 0x12.
     */
    private static int u16(byte[] in, int at) {
        return (in[at] & 0xff) | ((in[at + 1] & 0xff) << 8);
    }

    private static int i32(byte[] in, int at) {
        return (in[at] & 0xff) | ((in[at + 1] & 0xff) << 8) | ((in[at + 2] & 0xff) << 16) | ((in[at + 3] & 0xff) << 24);
    }

    private static void put16(byte[] out, int at, int v) {
        out[at] = (byte) v;
        out[at + 1] = (byte) (v >>> 8);
    }

    private static void put32(byte[] out, int at, int v) {
        out[at] = (byte) v;
        out[at + 1] = (byte) (v >>> 8);
        out[at + 2] = (byte) (v >>> 16);
        out[at + 3] = (byte) (v >>> 24);
    }

    // One section's palette, its type picked by distinct-id count.
    private static final class Palette {
        /**
         * internalOf maps a raw id to its internal id; distinct[i] is the raw id of internal id i
         * and counts[i] is its cell count, both valid for i < count and doubled in length when
         * full.
         */
        final IntIntMap internalOf = new IntIntMap(16);
        int[] distinct = new int[16];
        int[] counts   = new int[16];
        int   count;
        final int type;

        /**
         * previousInternal starts at -1, so the first cell always goes through the map; after
         * that, a run of equal values skips the hash lookup.
         */
        private Palette(int[] values) {
            int previous = 0;
            int previousInternal = -1;
            for (int i = 0; i < SIZE; i++) {
                int v = values[i];
                // Sections cluster into long runs of one id; reuse the last lookup for those.
                int internal = (previousInternal >= 0 && v == previous) ? previousInternal
                    : internalOf.get(v);
                // A new id takes the next dense internal number, so internal ids follow the order
                // of first appearance in the cells.
                if (internal < 0) {
                    internal = count;
                    if (count == distinct.length) {
                        distinct = Arrays.copyOf(distinct, count * 2);
                        counts = Arrays.copyOf(counts, count * 2);
                    }
                    distinct[count++] = v;
                    internalOf.put(v, internal);
                }
                counts[internal]++;
                previous = v;
                previousInternal = internal;
            }
            // distinct[0] is the first cell's raw id; when count is 1 and that id is 0, the whole
            // palette collapses to a single type byte.
            this.type = type(count, distinct[0]);
        }

        static Palette of(int[] values) {
            return new Palette(values);
        }

        /**
         * Example: 1 distinct id other than 0 gives HALF_BYTE; 200 ids give BYTE; 300 give SHORT.
         */
        static int type(int ids, int onlyId) {
            if (ids == 1 && onlyId == EMPTY) return EMPTY;
            if (ids < HALF_BYTE_MAX) return HALF_BYTE;
            if (ids < BYTE_MAX) return BYTE;
            if (ids < SHORT_MAX) return SHORT;
            throw new IllegalArgumentException("too many ids for a palette: " + ids);
        }

        /**
         * Three header bytes (the type plus a 2-byte entry count), 7 bytes per entry (8 when the
         * key takes 2 bytes), then the cell data; e.g. 3 ids in HALF_BYTE take 3 + 21 + 16384 =
         * 16408 bytes.
         */
        int size() {
            switch (type) {
                case EMPTY: return 1;
                case HALF_BYTE: return 3 + count * 7 + (SIZE / 2);
                case BYTE: return 3 + count * 7 + SIZE;
                default: return 3 + count * 8 + SIZE * 2;
            }
        }

        /**
         * Entry keys are written as 0..count-1 in order, each with its cell count stored in 16
         * bits; a count reaches at most 32768, which fits.
         */
        int write(byte[] out, int offset, int[] values) {
            out[offset++] = (byte) type;
            if (type == EMPTY) return offset;
            put16(out, offset, count);
            offset += 2;
            for (int i = 0; i < count; i++) {
                if (type == SHORT) {
                    put16(out, offset, i);
                    offset += 2;
                }
                else {
                    out[offset++] = (byte) i;
                }
                put32(out, offset, distinct[i]);
                put16(out, offset + 4, counts[i]);
                offset += 6;
            }
            int previous = 0;
            int previousInternal = -1;
            for (int i = 0; i < SIZE; i++) {
                int v = values[i];
                // Same run cache as the constructor; every value is already in internalOf because
                // the map was built from this same array.
                int internal = (previousInternal >= 0 && v == previous) ? previousInternal
                    : internalOf.get(v);
                previous = v;
                previousInternal = internal;
                switch (type) {
                    case HALF_BYTE:
                        // Even cells overwrite the byte with the high nibble; odd cells OR in the
                        // low nibble and only then advance offset.
                        if ((i & 1) == 0) out[offset] = (byte) (internal << 4);
                        else out[offset++] |= (byte) internal;
                        break;
                    case BYTE:
                        out[offset++] = (byte) internal;
                        break;
                    default:
                        put16(out, offset, internal);
                        offset += 2;
                        break;
                }
            }
            return offset;
        }
    }

    // Open-addressing int -> int (Fibonacci-hashed, power-of-two capacity) for the hot per-cell
    // palette lookups.
    static final class IntIntMap {
        /**
         * values doubles as the occupancy marker: -1 means an empty slot, so stored values must be
         * non-negative, which internal ids always are.
         */
        private int[] keys;
        private int[] values;
        private int size;

        IntIntMap(int expected) {
            // Rounds up to a power of two at least twice the expected size: expected 16 gives 31,
            // whose highest bit is 16, so capacity is 32; expected 4 gives capacity 8.
            int capacity = Integer.highestOneBit(Math.max(4, expected) * 2 - 1) << 1;
            keys = new int[capacity];
            values = new int[capacity];
            Arrays.fill(values, -1);
        }

        // -1 when `key` is absent.
        int get(int key) {
            int mask = keys.length - 1;
            int i = mix(key) & mask;
            while (true) {
                int v = values[i];
                // An empty slot ends the probe; put keeps at least half the slots empty, so this
                // loop always terminates.
                if (v < 0 || keys[i] == key) return v;
                i = (i + 1) & mask;
            }
        }

        void put(int key, int value) {
            // Grows before the table would pass half full, e.g. a 32-slot table grows when the
            // 17th key is inserted.
            if ((size + 1) * 2 > keys.length) {
                grow();
            }
            int mask = keys.length - 1;
            int i = mix(key) & mask;
            while (true) {
                if (values[i] < 0) {
                    keys[i] = key;
                    values[i] = value;
                    size++;
                    return;
                }
                if (keys[i] == key) {
                    values[i] = value;
                    return;
                }
                i = (i + 1) & mask;
            }
        }

        /**
         * Doubles capacity and reinserts the live entries through put, which recounts size from
         * zero.
         */
        private void grow() {
            int[] oldKeys = keys;
            int[] oldValues = values;
            keys = new int[oldKeys.length * 2];
            values = new int[oldKeys.length * 2];
            Arrays.fill(values, -1);
            size = 0;
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldValues[i] >= 0) {
                    put(oldKeys[i], oldValues[i]);
                }
            }
        }

        private static int mix(int key) {
            // Multiplies, then folds the high half into the low bits, so the bits kept by the
            // capacity mask also reflect the product's high bits.
            int h = key * 0x9E3779B9;
            return h ^ (h >>> 16);
        }
    }
}
