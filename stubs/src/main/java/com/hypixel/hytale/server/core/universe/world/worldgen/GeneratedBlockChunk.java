/* Stand-in for the game server's API, not the server itself: the blocks, tints and environments a generator wrote for one 32x32 chunk column. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Local coordinates: x and z 0..31, y the world height. Blocks are kept per 32-high section,
 * created on first write; cell index within a section is (y&31)<<10 | (z&31)<<5 | (x&31).
 */
public class GeneratedBlockChunk {
    private static final int CELLS = 32 * 32 * 32;

    private long index;
    private int x;
    private int z;
    private final int[] tints = new int[32 * 32];
    private final int[] environments = new int[32 * 32];
    /** Section y -> {block ids, rotations, fillers}. */
    private final Map<Integer, int[][]> sections = new TreeMap<>();

    public void setCoordinates(long index, int x, int z) {
        this.index = index;
        this.x = x;
        this.z = z;
    }

    public long getIndex() {
        return index;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public void setTint(int x, int z, int tint) {
        tints[(z << 5) | x] = tint;
    }

    public int getTint(int x, int z) {
        return tints[(z << 5) | x];
    }

    public void setEnvironmentColumn(int x, int z, int environment) {
        environments[(z << 5) | x] = environment;
    }

    public int getEnvironmentColumn(int x, int z) {
        return environments[(z << 5) | x];
    }

    public synchronized void setBlock(int x, int y, int z, int blockId, int rotation, int filler) {
        int[][] section = sections.computeIfAbsent(y >> 5, k -> new int[][] {new int[CELLS], new int[CELLS], new int[CELLS]});
        int cell = cell(x, y, z);
        section[0][cell] = blockId;
        section[1][cell] = rotation;
        section[2][cell] = filler;
    }

    /** The block id at the cell; 0 where nothing was written. */
    public int getBlock(int x, int y, int z) {
        return read(0, x, y, z);
    }

    public int getRotation(int x, int y, int z) {
        return read(1, x, y, z);
    }

    public int getFiller(int x, int y, int z) {
        return read(2, x, y, z);
    }

    /** The y indexes (y >> 5) of the sections that were written to. */
    public synchronized SortedSet<Integer> getSectionYs() {
        return new TreeSet<>(sections.keySet());
    }

    private synchronized int read(int layer, int x, int y, int z) {
        int[][] section = sections.get(y >> 5);
        return section == null ? 0 : section[layer][cell(x, y, z)];
    }

    private static int cell(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }
}
