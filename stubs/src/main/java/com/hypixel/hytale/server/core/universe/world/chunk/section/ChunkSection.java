/* Stand-in for the game server's API, not the server itself: one 32^3 section of a chunk column: block id, filler and rotation per cell. */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.CachedPacket;
import com.hypixel.hytale.protocol.packets.world.SetChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A component on its own entity in the chunk store, at section coordinates x, y, z. Cells are
 * written on the world thread. The packed form ({@link #serialize}) is three palettes end to end
 * (block id, filler, rotation): a palette is a single type byte 0 when all cells are 0, otherwise
 * a type byte (1: 4-bit indices, 2: 1-byte, 3: 2-byte), a little-endian u16 entry count, per entry
 * the internal id (1 byte, 2 for type 3), the raw id as a little-endian int and a u16 cell count,
 * then the 32768 indices (4-bit pairs hold the even cell in the high nibble).
 */
public class ChunkSection implements Component<ChunkStore> {
    /** Cells per section. */
    public static final int SIZE = 1 << 15;
    private static final ComponentType<ChunkStore, ChunkSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(ChunkSection.class, null);

    private final int x;
    private final int y;
    private final int z;
    /** The three cell arrays, null while every cell is 0. */
    private int[] blocks;
    private int[] fillers;
    private int[] rotations;
    private final AtomicInteger keepLoaded = new AtomicInteger();
    /** The SetChunk of the current cells, built on first send after a change. */
    private volatile CachedPacket<SetChunk> packet;

    public ChunkSection(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static ComponentType<ChunkStore, ChunkSection> getComponentType() {
        return TYPE;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** Asks that this section stay loaded; each call is undone by one {@link #removeKeepLoaded}. */
    public void addKeepLoaded() {
        keepLoaded.incrementAndGet();
    }

    public void removeKeepLoaded() {
        if (keepLoaded.decrementAndGet() < 0) {
            keepLoaded.incrementAndGet();
            throw new IllegalStateException("section " + x + "," + y + "," + z + " was not kept loaded");
        }
    }

    /** Outstanding keep-loaded requests. */
    public int getKeepLoaded() {
        return keepLoaded.get();
    }

    /** Cell index of block (or local) coordinates: (y & 31) << 10 | (z & 31) << 5 | (x & 31). */
    public static int index(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }

    public int getBlock(int index) {
        return blocks == null ? 0 : blocks[index];
    }

    public int getFiller(int index) {
        return fillers == null ? 0 : fillers[index];
    }

    public int getRotation(int index) {
        return rotations == null ? 0 : rotations[index];
    }

    /** Sets one cell; returns whether it changed. */
    public boolean set(int index, int blockId, int filler, int rotation) {
        if (getBlock(index) == blockId && getFiller(index) == filler && getRotation(index) == rotation) {
            return false;
        }
        if (blocks == null) {
            blocks = new int[SIZE];
            fillers = new int[SIZE];
            rotations = new int[SIZE];
        }
        blocks[index] = blockId;
        fillers[index] = filler;
        rotations[index] = rotation;
        packet = null;
        return true;
    }

    /** The SetChunk for the current cells, shared by every player it is sent to until a cell changes. */
    public CachedPacket<SetChunk> getCachedPacket() {
        CachedPacket<SetChunk> current = packet;
        if (current == null) {
            current = CachedPacket.cache(new SetChunk(x, y, z, serialize(), null, null));
            packet = current;
        }
        return current;
    }

    /** The packed cells (layout in the class comment). */
    public byte[] serialize() {
        if (blocks == null) {
            return new byte[3]; // three empty palettes
        }
        byte[][] parts = {palette(blocks), palette(fillers), palette(rotations)};
        byte[] out = new byte[parts[0].length + parts[1].length + parts[2].length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    /** A detached section holding the cells packed in {@code data} (for reading what a client was sent). */
    public static ChunkSection deserialize(int x, int y, int z, byte[] data) {
        ChunkSection section = new ChunkSection(x, y, z);
        section.blocks = new int[SIZE];
        section.fillers = new int[SIZE];
        section.rotations = new int[SIZE];
        int at = read(data, 0, section.blocks);
        at = read(data, at, section.fillers);
        at = read(data, at, section.rotations);
        if (at != data.length) {
            throw new IllegalArgumentException("trailing bytes in section data: " + (data.length - at));
        }
        return section;
    }

    private static byte[] palette(int[] cells) {
        Map<Integer, int[]> ids = new LinkedHashMap<>(); // raw id -> {internal id, cell count}
        for (int cell : cells) {
            ids.computeIfAbsent(cell, k -> new int[]{ids.size(), 0})[1]++;
        }
        if (ids.size() == 1 && ids.containsKey(0)) {
            return new byte[]{0};
        }
        int type = ids.size() < 16 ? 1 : ids.size() < 256 ? 2 : 3;
        int key = type == 3 ? 2 : 1;
        int cellBytes = type == 1 ? SIZE / 2 : type == 2 ? SIZE : SIZE * 2;
        byte[] out = new byte[3 + ids.size() * (key + 6) + cellBytes];
        out[0] = (byte) type;
        put(out, 1, ids.size(), 2);
        int at = 3;
        for (Map.Entry<Integer, int[]> e : ids.entrySet()) {
            put(out, at, e.getValue()[0], key);
            put(out, at + key, e.getKey(), 4);
            put(out, at + key + 4, e.getValue()[1], 2);
            at += key + 6;
        }
        for (int i = 0; i < SIZE; i++) {
            int internal = ids.get(cells[i])[0];
            if (type == 1) {
                out[at + i / 2] |= (byte) ((i & 1) == 0 ? internal << 4 : internal);
            } else if (type == 2) {
                out[at + i] = (byte) internal;
            } else {
                put(out, at + i * 2, internal, 2);
            }
        }
        return out;
    }

    private static int read(byte[] in, int at, int[] cells) {
        int type = in[at++];
        if (type == 0) {
            return at;
        }
        if (type < 1 || type > 3) {
            throw new IllegalArgumentException("unknown palette type " + type);
        }
        int key = type == 3 ? 2 : 1;
        int entries = get(in, at, 2);
        at += 2;
        Map<Integer, Integer> raw = new LinkedHashMap<>();
        for (int i = 0; i < entries; i++, at += key + 6) {
            raw.put(get(in, at, key), get(in, at + key, 4));
        }
        for (int i = 0; i < SIZE; i++) {
            int internal = type == 1 ? (in[at + i / 2] >> ((i & 1) == 0 ? 4 : 0)) & 0xF
                    : type == 2 ? in[at + i] & 0xFF : get(in, at + i * 2, 2);
            cells[i] = raw.getOrDefault(internal, 0);
        }
        return at + (type == 1 ? SIZE / 2 : type == 2 ? SIZE : SIZE * 2);
    }

    /** Little-endian write of the low {@code bytes} bytes of {@code value}. */
    private static void put(byte[] out, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out[at + i] = (byte) (value >>> (8 * i));
        }
    }

    /** Little-endian read; 2-byte values are unsigned. */
    private static int get(byte[] in, int at, int bytes) {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (in[at + i] & 0xFF) << (8 * i);
        }
        return value;
    }
}
